/*
 * Declares the manufacturer code and service UUID that each Bluetooth device type supplies.
 */
package com.ln.hardware.blue.device

interface BlueDevice {
    val manufacturer: Int
    val SERVICE_UUID: String
}
