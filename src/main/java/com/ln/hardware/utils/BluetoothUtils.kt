/*
 * Bluetooth helper that turns byte arrays into hex text and checks that every listed runtime
 * permission is granted.
 */
package com.ln.hardware.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BluetoothUtils {

    fun bytesToHexString(src: ByteArray?, interval: String = ""): String? {
        if (src == null || src.isEmpty()) return null
        val stringBuilder = StringBuilder("")
        for (aSrc in src) {
            // Masking to 0..255 keeps negative bytes from becoming ffffffxx, and single-digit
            // values get a leading zero, so 0x0A becomes 0a.
            val v = aSrc.toInt() and 0xFF
            val hv = Integer.toHexString(v)
            if (hv.length < 2) {
                stringBuilder.append(0)
            }
            stringBuilder.append(hv)
            // The separator follows every byte, the last included: [0x0A, 0xFF] with ":" gives
            // "0a:ff:".
            stringBuilder.append(interval)
        }
        return stringBuilder.toString()
    }

    const val OPEN_BLUETOOTH_REQUEST_CODE = 10086

    fun hasPermissions(context: Context?, permissionList: Array<String>): Boolean {
        // Below API 23 permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // Returns false at the first permission not granted; an empty list yields true.
        permissionList.forEach {
            val result = ContextCompat.checkSelfPermission(context!!, it)
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

}
