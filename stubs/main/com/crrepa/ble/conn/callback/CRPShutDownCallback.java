// Stand-in for the CRP watch SDK's shut-down callback (com.crrepa.ble.conn.callback).
package com.crrepa.ble.conn.callback;

public interface CRPShutDownCallback {
    void onSuccess();
}
