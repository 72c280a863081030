// Stand-in for the CRP watch SDK's HRV listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHistoryHrvInfo;
import com.crrepa.ble.conn.bean.CRPTimingHrvInfo;

import java.util.List;

public interface CRPHrvChangeListener {
    void onHrv(int hrv);

    void onHistoryHrv(List<CRPHistoryHrvInfo> list);

    void onTimingInterval(int minutes);

    void onTimingHrv(CRPTimingHrvInfo info);
}
