/*
 * Runs one timed BLE scan at a time on the phone's BluetoothLeScanner and turns each ScanResult
 * into a BleDevice for the listener. Filters pile up through the addFilter methods and are copied
 * when a scan starts, so a filter added mid-scan applies only to the next scan. startScanBle posts
 * stopRunnable on the main looper. stopScan can be reached from that timer, from a scan failure or
 * from a new start, and it clears scanner first, so each started scan ends with one onFinish.
 */
package com.ln.hardware.helper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.ln.hardware.bean.BleDevice
import com.ln.hardware.blue.device.BlueDevice

/**
 * 蓝牙扫描
 * Scans with the phone's BluetoothLeScanner. A result is reported when it matches any of the
 * filters added (none added: every result). The scan stops after the time given, in
 * milliseconds, and then onFinish is called.
 */
class BleScanHelper(private val context: Context) {
    private val TAG = "BleScanHelper"
    /**
     * Never cleared: every filter added stays for all later scans.
     */
    private val filters: MutableList<ScanFilter> = ArrayList()
    private val handler = Handler(Looper.getMainLooper())
    private var onScanListener: OnScanListener? = null
    /**
     * Non-null exactly while a scan runs; startScanBle and stopScan use it as the running flag.
     */
    private var scanner: BluetoothLeScanner? = null

    interface OnScanListener {
        fun onNext(device: BleDevice)
        fun onFinish()
    }

    fun setOnScanListener(listener: OnScanListener) {
        onScanListener = listener
    }

    /**
     * 按制造商 ID 过滤，空 byte[] 匹配任意 payload。
     */
    fun addFilterManufacturer(manufacturerId: Int) {
        filters.add(ScanFilter.Builder().setManufacturerData(manufacturerId, ByteArray(0)).build())
    }

    fun addFilter(blueDevice: BlueDevice) {
        // Filters on the id held in the device's manufacturer property.
        addFilterManufacturer(blueDevice.manufacturer)
    }

    fun addFilter(scanFilter: ScanFilter) {
        filters.add(scanFilter)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A result without a scan record gets empty bytes, but its null record is passed on as
            // it is.
            onScanListener?.onNext(
                BleDevice(
                    result.device,
                    result.rssi,
                    result.scanRecord?.bytes ?: ByteArray(0),
                    result.isConnectable,
                    result.scanRecord
                )
            )
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Batched results are replayed one by one as all-match results, so the listener sees
            // the same onNext calls either way.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.d(TAG, "onScanFailed:$errorCode")
            // A failed start is ended through stopScan, which also calls onFinish.
            stopScan()
        }
    }

    private val stopRunnable = Runnable { stopScan() }

    /**
     * time: how long to scan, in milliseconds. A scan already running is stopped first (its
     * onFinish is called). Without Bluetooth (no adapter, or off) onFinish is called at once.
     */
    @SuppressLint("MissingPermission")
    fun startScanBle(time: Int) {
        if (scanner != null) {
            stopScan()
        }
        // No Bluetooth service, no adapter, or an adapter that is off all give a null scanner, and
        // the listener then gets onFinish with no onNext.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        val leScanner = if (adapter != null && adapter.isEnabled) adapter.bluetoothLeScanner else null
        if (leScanner == null) {
            Log.d(TAG, "Bluetooth is not enabled.")
            onScanListener?.onFinish()
            return
        }
        scanner = leScanner
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        leScanner.startScan(ArrayList(filters), settings, scanCallback)
        // A time of 0 or less stops the scan on the next main looper turn.
        handler.postDelayed(stopRunnable, time.toLong())
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        val leScanner = scanner ?: return
        // Clearing scanner first makes a second call return at once, so the timer and onScanFailed
        // cannot both call onFinish.
        scanner = null
        // Removes the pending timer when the stop comes early, so it cannot end a later scan.
        handler.removeCallbacks(stopRunnable)
        leScanner.stopScan(scanCallback)
        onScanListener?.onFinish()
    }
}
