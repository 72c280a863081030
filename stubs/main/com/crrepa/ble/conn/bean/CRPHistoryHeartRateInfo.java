// Stand-in for the CRP watch SDK's history heart rate bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

public class CRPHistoryHeartRateInfo {
    private final long rawTime;
    private final int hr;

    public CRPHistoryHeartRateInfo(long rawTime, int hr) {
        this.rawTime = rawTime;
        this.hr = hr;
    }

    public long getRawTime() {
        return rawTime;
    }

    public int getHr() {
        return hr;
    }
}
