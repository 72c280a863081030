// Stand-in for the vanzoo watch SDK's AutoTestConfig (com.vanzoo.ble.bean.AutoTestConfig): one automatic-measurement setting (type, on/off, interval in minutes).
package com.vanzoo.ble.bean;

public class AutoTestConfig {
    private final int type;
    private final int enable;
    private final int interval;

    public AutoTestConfig(int type, int enable, int interval) {
        this.type = type;
        this.enable = enable;
        this.interval = interval;
    }

    public int getType() {
        return type;
    }

    public int getEnable() {
        return enable;
    }

    public int getInterval() {
        return interval;
    }
}
