// Stand-in for the CRP watch SDK's heart rate listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHeartRateInfo;

import java.util.List;

public interface CRPHeartRateChangeListener {
    /** The timing interval in minutes, 0 when timing is off. */
    void onTimingInterval(int interval);

    void onRealtimeHeartRate(int heartRate);

    void onHeartRate(int heartRate);

    void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> heartRates);

    void onTimingHeartRate(CRPHeartRateInfo heartRateInfo);
}
