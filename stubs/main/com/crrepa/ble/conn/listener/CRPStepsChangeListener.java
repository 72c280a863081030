// Stand-in for the CRP watch SDK's steps listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPStepsDetailsInfo;
import com.crrepa.ble.conn.bean.CRPStepsInfo;
import com.crrepa.ble.conn.type.CRPHistoryDay;

public interface CRPStepsChangeListener {
    void onCurrentSteps(CRPStepsInfo info);

    void onHistorySteps(CRPHistoryDay day, CRPStepsInfo info);

    void onHistoryStepsDetails(CRPStepsDetailsInfo info);
}
