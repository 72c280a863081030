// Stand-in for the CRP watch SDK's wear state listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

public interface CRPWearStateChangeListener {
    void onWearStateChange(boolean isWear);
}
