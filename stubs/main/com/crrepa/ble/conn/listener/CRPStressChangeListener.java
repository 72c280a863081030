// Stand-in for the CRP watch SDK's stress listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHistoryStressInfo;

import java.util.List;

public interface CRPStressChangeListener {
    void onStressChange(int stress);

    void onHistoryStressChange(List<CRPHistoryStressInfo> list);
}
