/*
 * Exposes two JS-callable methods that switch ECG measurement on the connected BLE device and
 * stream ECG samples back to the page. Both look up the shared BleConnectHelper on each call and
 * reply with success false and a not-connected message when it is null. Results go back as JSON
 * objects with success plus either msg or data. Enabling measurement and registering the listener
 * are separate calls, and this code does not order them.
 */
package com.zennelin.yuanqibao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.bean.EcgBean;
import com.vanzoo.ble.helper.BleConnectHelper;
import com.vanzoo.ble.remote.BleCallBack;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * ECG 心电信号测量模块
 * setEcgTestEnable – 开启/关闭 ECG 实时测量
 * listenEcgTestData – 监听心电数据推送
 */
public class EcgModule extends UniModule {

    /**
     * 开启/关闭 ECG 测量
     *
     * @param options  { enable: 1 | 0 }
     * @param callback { success: true|false, msg: "..." }
     */
    @UniJSMethod(uiThread = true)
    public void setEcgTestEnable(JSONObject options, UniJSCallback callback) {
        // Defaults to 1, so null options or a missing key turns measurement on.
        int enable = 1;
        if (options != null && options.containsKey("enable")) {
            enable = options.getIntValue("enable");
        }
        JSONObject result = new JSONObject();
        try {
            BleConnectHelper helper = BleApplication.getBleConnectHelper();
            // The helper is fetched fresh on every call, so null means no connection at this
            // moment and nothing is sent to the device.
            if (helper == null) {
                result.put("success", false);
                result.put("msg", "设备未连接");
            } else {
                helper.setEcgTestEnable(enable);
                result.put("success", true);
                // Only 1 is reported as on; any other value, for example 2, is still passed to the
                // helper but is reported as off.
                result.put("msg", enable == 1 ? "ECG 测试已开启" : "ECG 测试已关闭");
            }
        } catch (Exception e) {
            result.put("success", false);
            // Exceptions without a message fall back to a generic failure text, so msg is never
            // null.
            result.put("msg", e.getMessage() == null ? "调用失败" : e.getMessage());
        }
        // Every path above fills result, so the callback fires exactly once per call when one is
        // given.
        if (callback != null) callback.invoke(result);
    }

    /**
     * 监听心电数据推送（回调保持存活，可多次触发）
     * 每条数据格式: { ecg, time }
     *
     * @param callback { success: true, data: [{ ecg, time }, ...] }
     */
    @UniJSMethod(uiThread = true)
    public void listenEcgTestData(UniJSCallback callback) {
        try {
            BleConnectHelper helper = BleApplication.getBleConnectHelper();
            if (helper == null) {
                if (callback != null) {
                    JSONObject r = new JSONObject();
                    r.put("success", false);
                    r.put("msg", "设备未连接");
                    callback.invoke(r);
                }
                return;
            }
            // The listener may fire many times, once per batch of samples pushed by the device.
            helper.listenEcgTestData(new BleCallBack<java.util.List<EcgBean>>() {
                @Override
                public void result(java.util.List<EcgBean> dataList) {
                    // A null batch becomes an empty array, so JS always receives a data array.
                    JSONArray arr = new JSONArray();
                    if (dataList != null) {
                        for (EcgBean item : dataList) {
                            JSONObject obj = new JSONObject();
                            obj.put("ecg", item.getEcg());
                            obj.put("time", item.getTime());
                            arr.add(obj);
                        }
                    }
                    JSONObject r = new JSONObject();
                    r.put("success", true);
                    r.put("data", arr);
                    // invokeAndKeepAlive keeps the JS callback registered, so later batches still
                    // reach the page.
                    if (callback != null) callback.invokeAndKeepAlive(r);
                }
            });
        } catch (Exception e) {
            // Errors use plain invoke, which ends the callback because no data will follow.
            if (callback != null) {
                JSONObject r = new JSONObject();
                r.put("success", false);
                r.put("msg", e.getMessage() == null ? "调用失败" : e.getMessage());
                callback.invoke(r);
            }
        }
    }
}
