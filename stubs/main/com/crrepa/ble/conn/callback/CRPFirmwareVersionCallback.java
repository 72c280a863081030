// Stand-in for the CRP watch SDK's firmware version callback (com.crrepa.ble.conn.callback).
package com.crrepa.ble.conn.callback;

public interface CRPFirmwareVersionCallback {
    void onVersion(String version);
}
