/*
 * Callbacks for scan hits, the connection result, motion data and the end of a scan; every method
 * has an empty default, so implementers override only the ones they need.
 */
package com.ln.hardware.blue.i

import com.ln.hardware.bean.BleDevice

interface BlueListener {

    /**
     * 开始扫描
     */
    fun onScanning(device: BleDevice) {}

    /**
     * 连接状态
     */
    fun onConnection(result: Boolean) {}

    /**
     * 数据回调
     */
    fun onReceivedData(data: ILnBlueMotionInfo) {}

    /**
     * 扫描结束
     */
    fun onFinishScan() {}

}
