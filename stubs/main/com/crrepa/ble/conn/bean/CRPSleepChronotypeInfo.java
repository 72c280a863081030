// Stand-in for the CRP watch SDK's sleep chronotype bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

public class CRPSleepChronotypeInfo {
    public enum SleepChronotype { MORNING, INTERMEDIATE, EVENING }

    private final SleepChronotype sleepChronotype;
    private final boolean highConfidence;

    public CRPSleepChronotypeInfo(SleepChronotype sleepChronotype, boolean highConfidence) {
        this.sleepChronotype = sleepChronotype;
        this.highConfidence = highConfidence;
    }

    public SleepChronotype getSleepChronotype() {
        return sleepChronotype;
    }

    public boolean isHighConfidence() {
        return highConfidence;
    }
}
