// Stand-in for the CRP watch SDK's blood pressure listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

public interface CRPBloodPressureChangeListener {
    void onBloodPressureChange(int sbp, int dbp);
}
