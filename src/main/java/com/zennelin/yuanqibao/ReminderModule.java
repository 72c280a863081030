/*
 * Lets JS configure four device reminders: sedentary, drink water, alarm and do-not-disturb. Each
 * method reads integer options through getInt with its own defaults, builds the matching bean and
 * passes it to the shared BLE helper. Every method replies once through ok or fail: not connected
 * when no helper exists, a fixed success text after the helper call, or the exception message on
 * failure.
 */
package com.zennelin.yuanqibao;

import com.alibaba.fastjson.JSONObject;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.bean.ClockReminderBean;
import com.vanzoo.ble.bean.DrinkWaterReminderBean;
import com.vanzoo.ble.bean.NotDisturbBean;
import com.vanzoo.ble.bean.SedentaryReminderBean;
import com.vanzoo.ble.helper.BleConnectHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 提醒设置模块
 * setSedentaryReminder    – 久坐提醒
 * setDrinkWaterReminder   – 喝水提醒
 * setClockReminder        – 闹钟
 * setNotDisturbMode       – 免打扰模式
 */
public class ReminderModule extends UniModule {

    /**
     * Fetched on every call instead of cached, so each method sees the current connection state.
     */
    private BleConnectHelper helper() {
        return BleApplication.getBleConnectHelper();
    }

    /**
     * Falls back to def only when opts is null or the key is absent. A value that getIntValue
     * cannot convert throws, and the caller's catch turns that into a fail reply.
     */
    private int getInt(JSONObject opts, String key, int def) {
        return (opts != null && opts.containsKey(key)) ? opts.getIntValue(key) : def;
    }

    /**
     * Success reply shape shared by all methods: success true with a fixed message.
     */
    private JSONObject ok(String msg) {
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("msg", msg);
        return r;
    }

    /**
     * Failure reply with the same keys as ok, so JS can always check success and then msg.
     */
    private JSONObject fail(String msg) {
        JSONObject r = new JSONObject();
        r.put("success", false);
        r.put("msg", msg);
        return r;
    }

    // ─── 久坐提醒 ───────────────────────────────────────────────

    /**
     * 设置久坐提醒
     *
     * @param options enable, startHour, startMin, endHour, endMin,
     *                interval, notDisturbStartHour, notDisturbStartMin,
     *                notDisturbEndHour, notDisturbEndMin, stepThreshold
     * @param callback { success, msg }
     */
    @UniJSMethod(uiThread = true)
    public void setSedentaryReminder(JSONObject options, UniJSCallback callback) {
        try {
            BleConnectHelper h = helper();
            // Without a helper the method returns before building any bean, so nothing reaches the
            // device.
            if (h == null) { if (callback != null) callback.invoke(fail("设备未连接")); return; }
            // Arguments are positional, so their order must follow the bean constructor. For
            // example, options {interval: 30} give 1, 9, 0, 22, 0, 30, 12, 0, 14, 0, 100: on from
            // 09:00 to 22:00 every 30, paused 12:00 to 14:00, step threshold 100.
            h.setSedentaryReminder(new SedentaryReminderBean(
                    getInt(options, "enable", 1),
                    getInt(options, "startHour", 9),
                    getInt(options, "startMin", 0),
                    getInt(options, "endHour", 22),
                    getInt(options, "endMin", 0),
                    getInt(options, "interval", 60),
                    getInt(options, "notDisturbStartHour", 12),
                    getInt(options, "notDisturbStartMin", 0),
                    getInt(options, "notDisturbEndHour", 14),
                    getInt(options, "notDisturbEndMin", 0),
                    getInt(options, "stepThreshold", 100)
            ));
            if (callback != null) callback.invoke(ok("久坐提醒已设置"));
        } catch (Exception e) {
            // When the exception has no message, a generic failure text is used, so msg is never
            // null.
            if (callback != null) callback.invoke(fail(e.getMessage() == null ? "设置失败" : e.getMessage()));
        }
    }

    // ─── 喝水提醒 ───────────────────────────────────────────────

    /**
     * 设置喝水提醒
     */
    @UniJSMethod(uiThread = true)
    public void setDrinkWaterReminder(JSONObject options, UniJSCallback callback) {
        try {
            BleConnectHelper h = helper();
            if (h == null) { if (callback != null) callback.invoke(fail("设备未连接")); return; }
            // Uses the same time fields as the sedentary reminder but has no step threshold; the
            // defaults differ, with a start of 08:00 and an interval of 120.
            h.setDrinkWaterReminder(new DrinkWaterReminderBean(
                    getInt(options, "enable", 1),
                    getInt(options, "startHour", 8),
                    getInt(options, "startMin", 0),
                    getInt(options, "endHour", 22),
                    getInt(options, "endMin", 0),
                    getInt(options, "interval", 120),
                    getInt(options, "notDisturbStartHour", 12),
                    getInt(options, "notDisturbStartMin", 0),
                    getInt(options, "notDisturbEndHour", 14),
                    getInt(options, "notDisturbEndMin", 0)
            ));
            if (callback != null) callback.invoke(ok("喝水提醒已设置"));
        } catch (Exception e) {
            if (callback != null) callback.invoke(fail(e.getMessage() == null ? "设置失败" : e.getMessage()));
        }
    }

    // ─── 闹钟 ───────────────────────────────────────────────────

    /**
     * 设置闹钟
     * day1Enable-day7Enable: 1=enable, 0=disable
     */
    @UniJSMethod(uiThread = true)
    public void setClockReminder(JSONObject options, UniJSCallback callback) {
        try {
            BleConnectHelper h = helper();
            if (h == null) { if (callback != null) callback.invoke(fail("设备未连接")); return; }
            // With no options this sets alarm id 0 at 08:00, repeating on all seven days, with
            // oneTimeEnable 0.
            h.setClockReminder(new ClockReminderBean(
                    getInt(options, "id", 0),
                    getInt(options, "enable", 1),
                    getInt(options, "hour", 8),
                    getInt(options, "min", 0),
                    getInt(options, "oneTimeEnable", 0),
                    getInt(options, "day1Enable", 1),
                    getInt(options, "day2Enable", 1),
                    getInt(options, "day3Enable", 1),
                    getInt(options, "day4Enable", 1),
                    getInt(options, "day5Enable", 1),
                    getInt(options, "day6Enable", 1),
                    getInt(options, "day7Enable", 1)
            ));
            if (callback != null) callback.invoke(ok("闹钟提醒已设置"));
        } catch (Exception e) {
            if (callback != null) callback.invoke(fail(e.getMessage() == null ? "设置失败" : e.getMessage()));
        }
    }

    // ─── 免打扰模式 ──────────────────────────────────────────────

    /**
     * 设置免打扰模式
     */
    @UniJSMethod(uiThread = true)
    public void setNotDisturbMode(JSONObject options, UniJSCallback callback) {
        try {
            BleConnectHelper h = helper();
            if (h == null) { if (callback != null) callback.invoke(fail("设备未连接")); return; }
            // The default window of 22:00 to 07:00 crosses midnight, so the end time may be
            // earlier than the start time.
            h.setNotDisturbMode(new NotDisturbBean(
                    getInt(options, "enable", 1),
                    getInt(options, "startHour", 22),
                    getInt(options, "startMin", 0),
                    getInt(options, "endHour", 7),
                    getInt(options, "endMin", 0)
            ));
            if (callback != null) callback.invoke(ok("免打扰已设置"));
        } catch (Exception e) {
            if (callback != null) callback.invoke(fail(e.getMessage() == null ? "设置失败" : e.getMessage()));
        }
    }
}
