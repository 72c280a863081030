// Stand-in for the vanzoo watch SDK's AutoBloodOxygenBean (com.vanzoo.ble.bean.AutoBloodOxygenBean): one automatic blood-oxygen reading.
package com.vanzoo.ble.bean;

public class AutoBloodOxygenBean {
    private final int bloodOxygen;
    private final String time;

    public AutoBloodOxygenBean(int bloodOxygen, String time) {
        this.bloodOxygen = bloodOxygen;
        this.time = time;
    }

    public int getBloodOxygen() {
        return bloodOxygen;
    }

    public String getTime() {
        return time;
    }
}
