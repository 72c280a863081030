/*
 * Device contract: getLastData hands outgoing bytes to a sender callback, and handleData takes
 * received bytes and reports ILnBlueMotionInfo through getData.
 */
package com.ln.hardware.blue.i

interface LnBlueDevice {
    /**
     * 连接后获取
     */
    suspend fun getLastData(sendData: (byteArray: ByteArray) -> Unit)

    fun handleData(byteArray: ByteArray, getData: (info: ILnBlueMotionInfo) -> Unit)
}
