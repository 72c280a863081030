// Stand-in for the CRP watch SDK's connection state listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

public interface CRPBleConnectionStateListener {
    int STATE_DISCONNECTED = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;

    void onConnectionStateChange(int connectionState);
}
