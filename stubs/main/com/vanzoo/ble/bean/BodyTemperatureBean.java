// Stand-in for the vanzoo watch SDK's BodyTemperatureBean (com.vanzoo.ble.bean.BodyTemperatureBean): one body-temperature reading.
package com.vanzoo.ble.bean;

public class BodyTemperatureBean {
    private final float temperature;
    private final String time;

    public BodyTemperatureBean(float temperature, String time) {
        this.temperature = temperature;
        this.time = time;
    }

    public float getTemperature() {
        return temperature;
    }

    public String getTime() {
        return time;
    }
}
