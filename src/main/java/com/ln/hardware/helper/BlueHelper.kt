/*
 * Keeps one process-wide instance that holds a scan helper and a connect helper. init must run
 * before either getter is read, because both lateinit fields stay unset until then.
 */
package com.ln.hardware.helper

import android.content.Context

import com.vanzoo.ble.BleApplication
import com.vanzoo.ble.helper.BleConnectHelper

class BlueHelper private constructor() {
    private lateinit var mBleScanHelper: BleScanHelper
    private lateinit var mBleConnectHelper: BleConnectHelper

    companion object {
        private val blueHelper = BlueHelper()

        /**
         * 初始化
         */
        fun init(context: Context) {
            // The !! throws NullPointerException if BleApplication returns null, so its setup has
            // to come before this call.
            blueHelper.mBleConnectHelper = BleApplication.getBleConnectHelper()!!
            blueHelper.mBleScanHelper = BleScanHelper(context)
        }

        /**
         * Reading either getter before init throws UninitializedPropertyAccessException.
         */
        val blueConnectHelper
            get() = blueHelper.mBleConnectHelper
        val blueScanHelper
            get() = blueHelper.mBleScanHelper
    }
}
