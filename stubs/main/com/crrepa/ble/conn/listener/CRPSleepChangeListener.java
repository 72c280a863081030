// Stand-in for the CRP watch SDK's sleep listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPSleepChronotypeInfo;
import com.crrepa.ble.conn.bean.CRPSleepDetailsInfo;
import com.crrepa.ble.conn.bean.CRPSleepInfo;
import com.crrepa.ble.conn.type.CRPHistoryDay;

import java.util.List;

public interface CRPSleepChangeListener {
    void onHistorySleepChange(CRPHistoryDay day, CRPSleepInfo info);

    /** The ids of the sleep records that the watch holds. */
    void onHistorySleepListChange(List<Long> list);

    void onSleepDetails(CRPSleepDetailsInfo info);

    void onSleepInfo(CRPSleepInfo info);

    void onSleepChronotype(CRPSleepChronotypeInfo info);

    void onSleepEnd(boolean success);
}
