// Stand-in for the vanzoo watch SDK's SleepBean (com.vanzoo.ble.bean.SleepBean): one night's sleep.
package com.vanzoo.ble.bean;

import java.util.List;

public class SleepBean {
    private final String statisticTime;
    private final int startSleepHour;
    private final int startSleepMinute;
    private final int endSleepHour;
    private final int endSleepMinute;
    private final int totalTimes;
    private final int deepSleepTimes;
    private final int lightSleepTimes;
    private final int wakeupTimes;
    private final List<SleepDetailBean> sleepDetailList;

    public SleepBean(
            String statisticTime, int startSleepHour, int startSleepMinute, int endSleepHour,
            int endSleepMinute, int totalTimes, int deepSleepTimes, int lightSleepTimes,
            int wakeupTimes, List<SleepDetailBean> sleepDetailList) {
        this.statisticTime = statisticTime;
        this.startSleepHour = startSleepHour;
        this.startSleepMinute = startSleepMinute;
        this.endSleepHour = endSleepHour;
        this.endSleepMinute = endSleepMinute;
        this.totalTimes = totalTimes;
        this.deepSleepTimes = deepSleepTimes;
        this.lightSleepTimes = lightSleepTimes;
        this.wakeupTimes = wakeupTimes;
        this.sleepDetailList = sleepDetailList;
    }

    public String getStatisticTime() {
        return statisticTime;
    }

    public int getStartSleepHour() {
        return startSleepHour;
    }

    public int getStartSleepMinute() {
        return startSleepMinute;
    }

    public int getEndSleepHour() {
        return endSleepHour;
    }

    public int getEndSleepMinute() {
        return endSleepMinute;
    }

    public int getTotalTimes() {
        return totalTimes;
    }

    public int getDeepSleepTimes() {
        return deepSleepTimes;
    }

    public int getLightSleepTimes() {
        return lightSleepTimes;
    }

    public int getWakeupTimes() {
        return wakeupTimes;
    }

    public List<SleepDetailBean> getSleepDetailList() {
        return sleepDetailList;
    }
}
