/*
 * Talks to one Bluetooth motion sensor: getLastData sends a clock-sync frame and then a 0x07
 * request through a caller callback, and handleData decodes the 0x07 replies. Reply sub-types 0x00
 * and 0x01 both fold into one LnBlueMotionInfo kept on the instance, and only sub-type 0x01
 * reports it, so a 0x00 reply must arrive first for forehand and head speed to be current.
 */
package com.ln.hardware.blue.device

import android.util.Log
import com.ln.hardware.blue.i.ILnBlueMotionInfo
import com.ln.hardware.blue.i.LnBlueMotionInfo
import com.ln.hardware.utils.BluetoothUtils
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay

/**
 *YDevice 蓝牙设备
 * */
class YBlueDevice : PrimitiveBlueDevice {
    override val SERVICE_UUID: String
        get() = "D973F2E0-B19E-12E8-9E96-0800200C9A66"
    override val TX_CHARACTERISTIC_UUID = "D973F2E2-B19E-12E8-9E96-0800200C9A66"
    override val RX_CHARACTERISTIC_UUID = "D973F2E1-B19E-12E8-9E96-0800200C9A66"
    override val manufacturer: Int
        get() = 2104
    /**
     * Carries values across calls to handleData; it starts at all zeros and is replaced through
     * copy on each reply rather than changed in place.
     */
    private var lnBlueMotionInfo: LnBlueMotionInfo = LnBlueMotionInfo(0, 0, 0, 0)
    /**
     * Builds the 0x07 request; getLastData passes 0 as its single parameter byte.
     */
    private fun get0X07(b: Byte) = byteArrayOf(0x7.toByte(), b)
    private fun get0X05() = byteArrayOf(0x05.toByte())
    /**
     * Frame layout is command byte 1 followed by exactly seven payload bytes, filled in by
     * getDateData.
     */
    private fun get0X01(
        bye1: Byte,
        bye2: Byte,
        bye3: Byte,
        bye4: Byte,
        bye5: Byte,
        bye6: Byte,
        bye7: Byte
    ): ByteArray {
        return byteArrayOf(1, bye1, bye2, bye3, bye4, bye5, bye6, bye7)
    }

    private fun get0x02(
        bye1: Byte,
        bye2: Byte,
        bye3: Byte,
        bye4: Byte
    ): ByteArray {
        return byteArrayOf(2, bye1, bye2, bye3, bye4)
    }

    private fun get0x43() = byteArrayOf(0x43.toByte())
    /**
     * byteArray[1] picks the sub-type: 0x00 reads indices 6–8 and 12–14, so it needs 15 bytes, and
     * 0x01 reads 6–8 and 9–10, so it needs 11. Each group goes through
     * BluetoothUtils.bytesToHexString, falls back to "0" on null, and is parsed base 16; any other
     * sub-type calls nothing.
     */
    private fun handle0x07(byteArray: ByteArray,onHandle:(Boolean,Int,Int)->Unit) {
        Log.d("handle0x07", "handle0x07:${byteArray.joinToString { "$it" }}")
        if (byteArray[1] == 0x00.toByte()) {
            val sByte = byteArrayOf(byteArray[6],byteArray[7],byteArray[8])
            val rByte = byteArrayOf(byteArray[12],byteArray[13],byteArray[14])
            val s = BluetoothUtils.bytesToHexString(sByte)?:"0"
            val r = BluetoothUtils.bytesToHexString(rByte)?:"0"
            onHandle(true,s.toInt(16),r.toInt(16))
        }
        if (byteArray[1] == 0x01.toByte()) {
            val sByte = byteArrayOf(byteArray[6],byteArray[7],byteArray[8])
            val rByte = byteArrayOf(byteArray[9],byteArray[10])
            val s = BluetoothUtils.bytesToHexString(sByte)?:"0"
            val r = BluetoothUtils.bytesToHexString(rByte)?:"0"
            onHandle(false,s.toInt(16),r.toInt(16))
        }
    }
    private fun handle0X05(byteArray: ByteArray) {
        if (byteArray[1] == 0x00.toByte()) {

        }
    }

    private fun handle0X01(byteArray: ByteArray) {
        if (byteArray[1] == 0x00.toByte()) {

        }
    }

    private fun handle0X02(byteArray: ByteArray) {
        if (byteArray[1] == 0x00.toByte()) {

        }
    }
    private fun handle0X45(byteArray: ByteArray) {
        if (byteArray[1] == 0x00.toByte()) {

        }
    }


    private fun getDateData(): ByteArray {
        val instance = Calendar.getInstance()
        instance.timeInMillis = Date().time
        val year = instance.get(java.util.Calendar.YEAR)
        // Calendar.MONTH counts from zero, so it is sent as month + 1; for example January, 0,
        // goes out as 1.
        val month = instance.get(java.util.Calendar.MONTH)
        val day = instance.get(java.util.Calendar.DAY_OF_MONTH)
        val hour = instance.get(java.util.Calendar.HOUR_OF_DAY)
        val min = instance.get(java.util.Calendar.MINUTE)
        val sec = instance.get(java.util.Calendar.SECOND)
        // the year byte is the last two digits of the year
        return get0X01(
            (year % 100).toByte(),
            (month + 1).toByte(),
            day.toByte(),
            hour.toByte(),
            min.toByte(),
            sec.toByte(),
            0x00.toByte()
        )
    }

    /**
     * Only frames whose first byte is 0x07 are handled and all others are ignored; an empty array
     * throws on index 0.
     */
    override fun handleData(byteArray: ByteArray, getData: (ILnBlueMotionInfo) -> Unit) {
        when (byteArray[0]) {
            0x07.toByte() -> {
                handle0x07(byteArray) { isForehand,s,r ->
                   if(isForehand){
                       this.lnBlueMotionInfo = this.lnBlueMotionInfo.copy(forehandStrikeSpeed = s,headSpeed = r)
                   }else{
                       this.lnBlueMotionInfo = this.lnBlueMotionInfo.copy(hitCount = s,backhandStrikeSpeed = r)
                       getData(this.lnBlueMotionInfo)
                   }
                }
            }
        }
    }

    override suspend fun getLastData(sendData: (ByteArray) -> Unit) {
        sendData(this.getDateData())
        // The 10 ms pause keeps the time frame and the 0x07 request apart as two separate writes.
        delay(10)
        sendData(this.get0X07(0))
    }

}
