// Stand-in for the CRP watch SDK's sleep record details bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import java.util.Date;

public class CRPSleepDetailsInfo {
    public enum SleepType { NIGHT, NAP }

    private final int id;
    private final int sleepTime;
    private final int sleepEfficiency;
    private final int score;
    private final Date startDate;
    private final Date endDate;
    private final SleepType type;

    public CRPSleepDetailsInfo(int id, int sleepTime, int sleepEfficiency, int score,
                               Date startDate, Date endDate, SleepType type) {
        this.id = id;
        this.sleepTime = sleepTime;
        this.sleepEfficiency = sleepEfficiency;
        this.score = score;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public int getSleepEfficiency() {
        return sleepEfficiency;
    }

    public int getScore() {
        return score;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public SleepType getType() {
        return type;
    }
}
