// Stand-in for the CRP watch SDK's temperature listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHistoryTempInfo;

public interface CRPTempChangeListener {
    void onTimingState(boolean enable);

    void onHistoryTempChange(CRPHistoryTempInfo info);
}
