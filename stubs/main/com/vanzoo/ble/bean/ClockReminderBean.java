// Stand-in for the vanzoo watch SDK's ClockReminderBean (com.vanzoo.ble.bean.ClockReminderBean): one alarm clock.
package com.vanzoo.ble.bean;

public class ClockReminderBean {
    private final int id;
    private final int enable;
    private final int hour;
    private final int min;
    private final int oneTimeEnable;
    private final int day1Enable;
    private final int day2Enable;
    private final int day3Enable;
    private final int day4Enable;
    private final int day5Enable;
    private final int day6Enable;
    private final int day7Enable;

    public ClockReminderBean(
            int id, int enable, int hour, int min, int oneTimeEnable, int day1Enable,
            int day2Enable, int day3Enable, int day4Enable, int day5Enable, int day6Enable,
            int day7Enable) {
        this.id = id;
        this.enable = enable;
        this.hour = hour;
        this.min = min;
        this.oneTimeEnable = oneTimeEnable;
        this.day1Enable = day1Enable;
        this.day2Enable = day2Enable;
        this.day3Enable = day3Enable;
        this.day4Enable = day4Enable;
        this.day5Enable = day5Enable;
        this.day6Enable = day6Enable;
        this.day7Enable = day7Enable;
    }

    public int getId() {
        return id;
    }

    public int getEnable() {
        return enable;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }

    public int getOneTimeEnable() {
        return oneTimeEnable;
    }

    public int getDay1Enable() {
        return day1Enable;
    }

    public int getDay2Enable() {
        return day2Enable;
    }

    public int getDay3Enable() {
        return day3Enable;
    }

    public int getDay4Enable() {
        return day4Enable;
    }

    public int getDay5Enable() {
        return day5Enable;
    }

    public int getDay6Enable() {
        return day6Enable;
    }

    public int getDay7Enable() {
        return day7Enable;
    }
}
