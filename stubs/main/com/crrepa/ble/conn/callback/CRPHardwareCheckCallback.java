// Stand-in for the CRP watch SDK's hardware check callback (com.crrepa.ble.conn.callback).
package com.crrepa.ble.conn.callback;

import java.util.Map;

public interface CRPHardwareCheckCallback {
    /** Which checks (by id) the watch supports. */
    void onSupportHardwareCheck(Map<Integer, Boolean> check);

    /** The outcome of each check (by id) that the watch ran. */
    void onHardwareCheckResult(Map<Integer, Boolean> check);
}
