/*
 * Combines BlueDevice and LnBlueDevice and adds the transmit and receive characteristic UUIDs.
 */
package com.ln.hardware.blue.device

import com.ln.hardware.blue.i.LnBlueDevice

/**
 * 带有收发特征值的蓝牙设备
 * */
interface PrimitiveBlueDevice:BlueDevice,LnBlueDevice {

    val TX_CHARACTERISTIC_UUID:String
    val RX_CHARACTERISTIC_UUID:String
}
