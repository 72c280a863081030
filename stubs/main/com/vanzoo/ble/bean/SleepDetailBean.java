// Stand-in for the vanzoo watch SDK's SleepDetailBean (com.vanzoo.ble.bean.SleepDetailBean): one stretch of a night's sleep.
package com.vanzoo.ble.bean;

public class SleepDetailBean {
    private final String startTime;
    private final String endTime;
    private final int sleepType;

    public SleepDetailBean(String startTime, String endTime, int sleepType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.sleepType = sleepType;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getSleepType() {
        return sleepType;
    }
}
