/*
 * Contract for a timed LE scan and a GATT connection that may return null.
 */
package com.ln.hardware.blue.i

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

interface BlueManage {
    fun startScanBle(time:Int)
    fun connectGatt(device: BluetoothDevice): BluetoothGatt?

}
