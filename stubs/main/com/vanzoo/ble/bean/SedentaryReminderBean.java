// Stand-in for the vanzoo watch SDK's SedentaryReminderBean (com.vanzoo.ble.bean.SedentaryReminderBean): the sedentary reminder.
package com.vanzoo.ble.bean;

public class SedentaryReminderBean {
    private final int enable;
    private final int startHour;
    private final int startMin;
    private final int endHour;
    private final int endMin;
    private final int interval;
    private final int notDisturbStartHour;
    private final int notDisturbStartMin;
    private final int notDisturbEndHour;
    private final int notDisturbEndMin;
    private final int stepThreshold;

    public SedentaryReminderBean(
            int enable, int startHour, int startMin, int endHour, int endMin, int interval,
            int notDisturbStartHour, int notDisturbStartMin, int notDisturbEndHour,
            int notDisturbEndMin, int stepThreshold) {
        this.enable = enable;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
        this.interval = interval;
        this.notDisturbStartHour = notDisturbStartHour;
        this.notDisturbStartMin = notDisturbStartMin;
        this.notDisturbEndHour = notDisturbEndHour;
        this.notDisturbEndMin = notDisturbEndMin;
        this.stepThreshold = stepThreshold;
    }

    public int getEnable() {
        return enable;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public int getInterval() {
        return interval;
    }

    public int getNotDisturbStartHour() {
        return notDisturbStartHour;
    }

    public int getNotDisturbStartMin() {
        return notDisturbStartMin;
    }

    public int getNotDisturbEndHour() {
        return notDisturbEndHour;
    }

    public int getNotDisturbEndMin() {
        return notDisturbEndMin;
    }

    public int getStepThreshold() {
        return stepThreshold;
    }
}
