// Stand-in for the CRP watch SDK's steps bean (com.crrepa.ble.conn.bean).
package com.crrepa.ble.conn.bean;

public class CRPStepsInfo {
    private final int steps;
    private final int distance;
    private final int calories;
    private final int time;

    /** Steps, distance in cm, calories in cal, active time in minutes. */
    public CRPStepsInfo(int steps, int distance, int calories, int time) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
        this.time = time;
    }

    public int getSteps() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    public int getTime() {
        return time;
    }
}
