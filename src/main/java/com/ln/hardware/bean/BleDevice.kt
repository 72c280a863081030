package com.ln.hardware.bean

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord

/**
 * 蓝牙设备信息
 */
class BleDevice(
    var device: BluetoothDevice,
    var rssi: Int,
    var scanRecordBytes: ByteArray,
    var isConnectable: Boolean = true,
    var scanRecord: ScanRecord? = null,
)
