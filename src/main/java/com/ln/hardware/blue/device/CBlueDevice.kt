/*
 * Supplies a fixed service UUID and a fixed manufacturer value for one Bluetooth device type.
 */
package com.ln.hardware.blue.device

class CBlueDevice:BlueDevice {
    override val SERVICE_UUID: String
        get() = "000012E8-0000-1000-8000-00805F9B34FB"
    override val manufacturer: Int
        get() = 22600
}
