// Stand-in for the vanzoo watch SDK's AutoPressureBean (com.vanzoo.ble.bean.AutoPressureBean): one automatic stress reading.
package com.vanzoo.ble.bean;

public class AutoPressureBean {
    private final int pressure;
    private final String time;

    public AutoPressureBean(int pressure, String time) {
        this.pressure = pressure;
        this.time = time;
    }

    public int getPressure() {
        return pressure;
    }

    public String getTime() {
        return time;
    }
}
