// Stand-in for the vanzoo watch SDK's SportDetailBean (com.vanzoo.ble.bean.SportDetailBean): one point of a sport session.
package com.vanzoo.ble.bean;

public class SportDetailBean {
    private final String time;
    private final int heartRate;
    private final int step;
    private final int distance;

    public SportDetailBean(String time, int heartRate, int step, int distance) {
        this.time = time;
        this.heartRate = heartRate;
        this.step = step;
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getStep() {
        return step;
    }

    public int getDistance() {
        return distance;
    }
}
