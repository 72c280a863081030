// Stand-in for the vanzoo watch SDK's SportBean (com.vanzoo.ble.bean.SportBean): one sport session.
package com.vanzoo.ble.bean;

import java.util.List;

public class SportBean {
    private final int type;
    private final String startTime;
    private final String endTime;
    private final int totalStep;
    private final int totalDistance;
    private final int totalCalories;
    private final List<SportDetailBean> sportDetailList;

    public SportBean(
            int type, String startTime, String endTime, int totalStep, int totalDistance,
            int totalCalories, List<SportDetailBean> sportDetailList) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalStep = totalStep;
        this.totalDistance = totalDistance;
        this.totalCalories = totalCalories;
        this.sportDetailList = sportDetailList;
    }

    public int getType() {
        return type;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getTotalStep() {
        return totalStep;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public int getTotalCalories() {
        return totalCalories;
    }

    public List<SportDetailBean> getSportDetailList() {
        return sportDetailList;
    }
}
