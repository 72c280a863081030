package com.ln.hardware.blue.i

/**
 * As a data class, two instances are equal when all their values match.
 */
data class LnBlueMotionInfo(
    override val step: Int,//连接成功后设备返回的步数
    override val calorie: Int,//连接成功后设备返回的卡路里
    override val distance: Int,//连接成功后设备返回的消耗时间运动路程
    override val time:Int, //连接成功后设备返回的总消耗时间
    val forehandStrikeSpeed: Int = 0,
    val headSpeed: Int = 0,
    val hitCount: Int = 0,
    val backhandStrikeSpeed: Int = 0
) : ILnBlueMotionInfo
