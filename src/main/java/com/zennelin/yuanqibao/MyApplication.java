/*
 * Starts the BLE library and then the CRP SDK when the app process is created.
 */
package com.zennelin.yuanqibao;

import android.util.Log;

import com.vanzoo.ble.BleApplication;

import io.dcloud.application.DCloudApplication;

public class MyApplication extends DCloudApplication {

    @Override
    public void onCreate() {
        // 初始化 BLE 服务
        BleApplication.init(this);
        super.onCreate();
        // 初始化 CRPSDK
        try {
            CRPBleModule.initWithApplication(this);
        } catch (Throwable e) {
            Log.e("CRP", "initWithApplication: " + e);
        }
    }
}
