// Stand-in for the vanzoo watch SDK's LastDataBean (com.vanzoo.ble.bean.LastDataBean): the watch's latest values.
package com.vanzoo.ble.bean;

public class LastDataBean {
    private final int step;
    private final int totalCalorie;
    private final int totalDistance;
    private final int distance;
    private final int heartRate;
    private final int bloodHighPressure;
    private final int bloodLowPressure;
    private final int bloodOxygen;
    private final int ecg;
    private final int hrv;
    private final float bodyTemperature;
    private final int pressure;
    private final int sleepTime;
    private final int sportType;

    public LastDataBean(
            int step, int totalCalorie, int totalDistance, int distance, int heartRate,
            int bloodHighPressure, int bloodLowPressure, int bloodOxygen, int ecg, int hrv,
            float bodyTemperature, int pressure, int sleepTime, int sportType) {
        this.step = step;
        this.totalCalorie = totalCalorie;
        this.totalDistance = totalDistance;
        this.distance = distance;
        this.heartRate = heartRate;
        this.bloodHighPressure = bloodHighPressure;
        this.bloodLowPressure = bloodLowPressure;
        this.bloodOxygen = bloodOxygen;
        this.ecg = ecg;
        this.hrv = hrv;
        this.bodyTemperature = bodyTemperature;
        this.pressure = pressure;
        this.sleepTime = sleepTime;
        this.sportType = sportType;
    }

    public int getStep() {
        return step;
    }

    public int getTotalCalorie() {
        return totalCalorie;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public int getDistance() {
        return distance;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getBloodHighPressure() {
        return bloodHighPressure;
    }

    public int getBloodLowPressure() {
        return bloodLowPressure;
    }

    public int getBloodOxygen() {
        return bloodOxygen;
    }

    public int getEcg() {
        return ecg;
    }

    public int getHrv() {
        return hrv;
    }

    public float getBodyTemperature() {
        return bodyTemperature;
    }

    public int getPressure() {
        return pressure;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public int getSportType() {
        return sportType;
    }
}
