// Stand-in for the CRP watch SDK's timing heart rate bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import java.util.List;

public class CRPHeartRateInfo {
    private final List<Integer> heartRateList;

    /** The heart rates the watch measured at each timing interval of the day. */
    public CRPHeartRateInfo(List<Integer> heartRateList) {
        this.heartRateList = heartRateList;
    }
}
