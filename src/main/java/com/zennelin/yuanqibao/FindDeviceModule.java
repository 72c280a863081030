/*
 * Lets JS set the device's find-phone state through the shared BLE helper. The reply is a bare
 * string rather than a JSON object: ok after the helper call returns, fail when no helper exists,
 * and error when the call throws.
 */
package com.zennelin.yuanqibao;

import com.alibaba.fastjson.JSONObject;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.helper.BleConnectHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 找手机功能模块
 * <p>
 * setFindPhone – 设备找手机开关
 */
public class FindDeviceModule extends UniModule {

    /**
     * 设置找手机状态
     *
     * @param options  JS 参数 JSONObject
     *                 status: 默认 1
     * @param callback JS 回调（"ok" / "fail" / "error"）
     */
    @UniJSMethod(uiThread = true)
    public void setFindPhone(JSONObject options, UniJSCallback callback) {
        // Defaults to 1 when options are null or lack status; any other value is passed through
        // unchecked.
        int status = 1;
        if (options != null && options.containsKey("status")) {
            status = options.getIntValue("status");
        }
        try {
            BleConnectHelper helper = BleApplication.getBleConnectHelper();
            if (helper == null) {
                // Returns before touching the device, so fail means nothing was sent.
                if (callback != null) callback.invoke("fail");
                return;
            }
            helper.setFindPhone(status);
            if (callback != null) callback.invoke("ok");
        } catch (Exception e) {
            if (callback != null) callback.invoke("error");
        }
    }
}
