// Stand-in for the vanzoo watch SDK's AutoHRVBean (com.vanzoo.ble.bean.AutoHRVBean): one automatic HRV reading.
package com.vanzoo.ble.bean;

public class AutoHRVBean {
    private final int hrv;
    private final String time;

    public AutoHRVBean(int hrv, String time) {
        this.hrv = hrv;
        this.time = time;
    }

    public int getHrv() {
        return hrv;
    }

    public String getTime() {
        return time;
    }
}
