// Stand-in for the CRP watch SDK's blood oxygen listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPTimingBloodOxygenInfo;

import java.util.List;

public interface CRPBloodOxygenChangeListener {
    void onTimingInterval(int minutes);

    void onBloodOxygen(int bloodOxygen);

    void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> list);

    void onTimingBloodOxygen(CRPTimingBloodOxygenInfo info);

    void onSupportSleepBloodOxygen(boolean support);
}
