// Stand-in for the CRP watch SDK's scan callback (com.crrepa.ble.scan.callback).
package com.crrepa.ble.scan.callback;

import com.crrepa.ble.scan.bean.CRPScanDevice;

import java.util.List;

public interface CRPScanCallback {
    /** One advertisement that the scan received. */
    void onScanning(CRPScanDevice device);

    /** The scan's period ended (or it was cancelled): every device found, once each. */
    void onScanComplete(List<CRPScanDevice> devices);
}
