// Stand-in for the CRP watch SDK's history blood oxygen bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

public class CRPHistoryBloodOxygenInfo {
    private final long rawTime;
    private final int bo;

    public CRPHistoryBloodOxygenInfo(long rawTime, int bo) {
        this.rawTime = rawTime;
        this.bo = bo;
    }

    public long getRawTime() {
        return rawTime;
    }

    public int getBo() {
        return bo;
    }
}
