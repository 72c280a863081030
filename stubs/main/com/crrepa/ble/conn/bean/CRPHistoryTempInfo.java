// Stand-in for the CRP watch SDK's history temperature bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import java.util.List;

public class CRPHistoryTempInfo {
    private final List<Float> tempList;

    /** One day's temperatures in °C, in time order; null where nothing was measured. */
    public CRPHistoryTempInfo(List<Float> tempList) {
        this.tempList = tempList;
    }

    public List<Float> getTempList() {
        return tempList;
    }
}
