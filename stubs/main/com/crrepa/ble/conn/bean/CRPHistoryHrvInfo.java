// Stand-in for the CRP watch SDK's history HRV bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

public class CRPHistoryHrvInfo {
    private final long rawTime;
    private final int hrv;

    public CRPHistoryHrvInfo(long rawTime, int hrv) {
        this.rawTime = rawTime;
        this.hrv = hrv;
    }

    public long getRawTime() {
        return rawTime;
    }

    public int getHrv() {
        return hrv;
    }
}
