// Stand-in for the CRP watch SDK's steps details bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import com.crrepa.ble.conn.type.CRPHistoryDay;

import java.util.List;

public class CRPStepsDetailsInfo {
    private final CRPHistoryDay historyDay;
    private final List<Integer> stepsList;

    /** One day's steps per time bucket; null where the watch has no bucket value. */
    public CRPStepsDetailsInfo(CRPHistoryDay historyDay, List<Integer> stepsList) {
        this.historyDay = historyDay;
        this.stepsList = stepsList;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Integer> getStepsList() {
        return stepsList;
    }
}
