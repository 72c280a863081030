// Stand-in for the CRP watch SDK's timing blood oxygen bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import java.util.List;

public class CRPTimingBloodOxygenInfo {
    private final List<Integer> list;

    /** The SpO2 values the watch measured at each timing interval of the day. */
    public CRPTimingBloodOxygenInfo(List<Integer> list) {
        this.list = list;
    }
}
