// Stand-in for the vanzoo watch SDK's AutoBloodPressureBean (com.vanzoo.ble.bean.AutoBloodPressureBean): one automatic blood-pressure reading.
package com.vanzoo.ble.bean;

public class AutoBloodPressureBean {
    private final int highBloodPressure;
    private final int lowBloodPressure;
    private final String time;

    public AutoBloodPressureBean(int highBloodPressure, int lowBloodPressure, String time) {
        this.highBloodPressure = highBloodPressure;
        this.lowBloodPressure = lowBloodPressure;
        this.time = time;
    }

    public int getHighBloodPressure() {
        return highBloodPressure;
    }

    public int getLowBloodPressure() {
        return lowBloodPressure;
    }

    public String getTime() {
        return time;
    }
}
