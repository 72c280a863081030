// Stand-in for the CRP watch SDK's sleep bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

import java.util.List;

public class CRPSleepInfo {
    private final int totalTime;
    private final int deepTime;
    private final int lightTime;
    private final int awakeTime;
    private final int remTime;
    private final List<DetailBean> details;

    public CRPSleepInfo(int totalTime, int deepTime, int lightTime, int awakeTime, int remTime,
                        List<DetailBean> details) {
        this.totalTime = totalTime;
        this.deepTime = deepTime;
        this.lightTime = lightTime;
        this.awakeTime = awakeTime;
        this.remTime = remTime;
        this.details = details;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getDeepTime() {
        return deepTime;
    }

    public int getLightTime() {
        return lightTime;
    }

    public int getAwakeTime() {
        return awakeTime;
    }

    public int getRemTime() {
        return remTime;
    }

    public List<DetailBean> getDetails() {
        return details;
    }

    /** One stage of the night: minutes of the day it starts and ends, its length and its type. */
    public static class DetailBean {
        private final int startTime;
        private final int endTime;
        private final int totalTime;
        private final int type;

        public DetailBean(int startTime, int endTime, int totalTime, int type) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.totalTime = totalTime;
            this.type = type;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        public int getTotalTime() {
            return totalTime;
        }

        public int getType() {
            return type;
        }
    }
}
