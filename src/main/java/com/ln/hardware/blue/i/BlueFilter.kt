/*
 * Contract for narrowing a Bluetooth LE scan by a ScanFilter, a manufacturer ID or a known device.
 */
package com.ln.hardware.blue.i

import android.bluetooth.le.ScanFilter

import com.ln.hardware.blue.device.BlueDevice

interface BlueFilter {
    fun addFilter(scanFilter: ScanFilter)
    fun addFilterManufacturer(manufacturerId: Int)
    fun addFilter(device: BlueDevice)
}
