/*
 * Initializes the BLE library with the given application and turns on its debug mode.
 */
package com.ln.hardware

import android.app.Application

import com.vanzoo.ble.BleApplication

/**
 * 硬件
 */
object Hardware {
    fun init(application: Application) {
        BleApplication.init(application)
        BleApplication.setDebugEnable(true)
    }
}
