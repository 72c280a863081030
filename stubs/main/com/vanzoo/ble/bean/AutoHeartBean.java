// Stand-in for the vanzoo watch SDK's AutoHeartBean (com.vanzoo.ble.bean.AutoHeartBean): one automatic heart-rate reading.
package com.vanzoo.ble.bean;

public class AutoHeartBean {
    private final int heartRate;
    private final String time;

    public AutoHeartBean(int heartRate, String time) {
        this.heartRate = heartRate;
        this.time = time;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public String getTime() {
        return time;
    }
}
