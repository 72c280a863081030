package com.ln.hardware.blue.i

/**
 * Implemented by LnBlueMotionInfo and delivered to listeners through BlueListener.onReceivedData.
 */
interface ILnBlueMotionInfo {
    val step: Int//连接成功后设备返回的步数
    val calorie: Int//连接成功后设备返回的卡路里
    val distance: Int//连接成功后设备返回的消耗时间运动路程
    val time: Int //连接成功后设备返回的总消耗时间
}
