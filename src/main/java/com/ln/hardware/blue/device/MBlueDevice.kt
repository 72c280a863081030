/*
 * Implements PrimitiveBlueDevice by overriding its service, characteristic and manufacturer
 * properties together with handleData and getLastData, so it fits wherever the device interfaces
 * are expected.
 */
package com.ln.hardware.blue.device

import com.ln.hardware.blue.i.ILnBlueMotionInfo

class MBlueDevice:PrimitiveBlueDevice {
    override val TX_CHARACTERISTIC_UUID: String
        get() = TODO("Not yet implemented")

    override val RX_CHARACTERISTIC_UUID: String
        get() = TODO("Not yet implemented")
    override val SERVICE_UUID: String
        get() = TODO("Not yet implemented")
    override val manufacturer: Int
        get() = TODO("Not yet implemented")

    override fun handleData(byteArray: ByteArray, getData: (ILnBlueMotionInfo) -> Unit) {
        TODO("Not yet implemented")
    }

    override suspend fun getLastData(sendData: (ByteArray) -> Unit) {
        TODO("Not yet implemented")
    }

}
