// Stand-in for the vanzoo watch SDK's SegmentStepBean (com.vanzoo.ble.bean.SegmentStepBean): one segment of steps.
package com.vanzoo.ble.bean;

public class SegmentStepBean {
    private final int step;
    private final int calories;
    private final String startTime;
    private final String endTime;

    public SegmentStepBean(int step, int calories, String startTime, String endTime) {
        this.step = step;
        this.calories = calories;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getStep() {
        return step;
    }

    public int getCalories() {
        return calories;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
