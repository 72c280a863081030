// Stand-in for the CRP watch SDK's timing HRV bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import java.util.List;

public class CRPTimingHrvInfo {
    private final List<Integer> list;

    /** The HRV values the watch measured at each timing interval of the day. */
    public CRPTimingHrvInfo(List<Integer> list) {
        this.list = list;
    }
}
