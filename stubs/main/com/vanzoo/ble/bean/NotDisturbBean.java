// Stand-in for the vanzoo watch SDK's NotDisturbBean (com.vanzoo.ble.bean.NotDisturbBean): the do-not-disturb window.
package com.vanzoo.ble.bean;

public class NotDisturbBean {
    private final int enable;
    private final int startHour;
    private final int startMin;
    private final int endHour;
    private final int endMin;

    public NotDisturbBean(int enable, int startHour, int startMin, int endHour, int endMin) {
        this.enable = enable;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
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
}
