// Stand-in for the vanzoo watch SDK's TotalStepBean (com.vanzoo.ble.bean.TotalStepBean): one day's step total.
package com.vanzoo.ble.bean;

public class TotalStepBean {
    private final String date;
    private final int step;
    private final int calories;
    private final int distance;

    public TotalStepBean(String date, int step, int calories, int distance) {
        this.date = date;
        this.step = step;
        this.calories = calories;
        this.distance = distance;
    }

    public String getDate() {
        return date;
    }

    public int getStep() {
        return step;
    }

    public int getCalories() {
        return calories;
    }

    public int getDistance() {
        return distance;
    }
}
