// Stand-in for the CRP watch SDK's client (com.crrepa.ble.CRPBleClient): Bluetooth state, scanning through Android's BluetoothLeScanner, devices by address.
package com.crrepa.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.scan.bean.CRPScanDevice;
import com.crrepa.ble.scan.callback.CRPScanCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CRPBleClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The running scan, null when none. */
    private Scan scan;

    private CRPBleClient(Context context) {
        this.context = context;
    }

    public static CRPBleClient create(Context context) {
        return new CRPBleClient(context.getApplicationContext());
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Scans for period ms: each advertisement received goes to onScanning, and the devices found
     * (once each) to onScanComplete at the end. False when Bluetooth is off.
     */
    public boolean scanDevice(CRPScanCallback callback, long period) {
        if (callback == null || !isBluetoothEnable()) return false;
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) return false;
        cancelScan();
        Scan s = new Scan(scanner, callback);
        scan = s;
        scanner.startScan(s);
        handler.postDelayed(s, period);
        return true;
    }

    /** Ends the running scan now, reporting what it found. */
    public void cancelScan() {
        if (scan != null) scan.run();
    }

    /** The device at this address (its connection answers only if the watch is in range). */
    public CRPBleDevice getBleDevice(String address) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return null;
        return new CRPBleDevice(adapter, adapter.getRemoteDevice(address));
    }

    /** One scan: Android's callback, and the end of its period. */
    private final class Scan extends ScanCallback implements Runnable {
        private final BluetoothLeScanner scanner;
        private final CRPScanCallback callback;
        private final Map<String, CRPScanDevice> found = new LinkedHashMap<>();

        Scan(BluetoothLeScanner scanner, CRPScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scan != this) return;
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            CRPScanDevice device = new CRPScanDevice(result.getDevice(), result.getRssi(), record);
            found.put(result.getDevice().getAddress(), device);
            callback.onScanning(device);
        }

        @Override
        public void run() {
            if (scan != this) return;
            scan = null;
            handler.removeCallbacks(this);
            scanner.stopScan(this);
            callback.onScanComplete(new ArrayList<>(found.values()));
        }
    }
}
