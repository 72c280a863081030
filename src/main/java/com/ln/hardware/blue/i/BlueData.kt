/*
 * Contract for sending raw bytes to a device and fetching its latest data.
 */
package com.ln.hardware.blue.i

interface BlueData {

    /**
     * 发送数据
     * data byte数组
     */
    fun sendData(data: ByteArray)

    suspend fun getLastData()
}
