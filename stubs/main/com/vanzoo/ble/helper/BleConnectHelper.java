// Stand-in for the vanzoo watch SDK's BleConnectHelper (com.vanzoo.ble.helper): talks to the watch of the watch file.
package com.vanzoo.ble.helper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vanzoo.ble.bean.AutoBloodOxygenBean;
import com.vanzoo.ble.bean.AutoBloodPressureBean;
import com.vanzoo.ble.bean.AutoHRVBean;
import com.vanzoo.ble.bean.AutoHeartBean;
import com.vanzoo.ble.bean.AutoPressureBean;
import com.vanzoo.ble.bean.AutoTestConfig;
import com.vanzoo.ble.bean.BodyTemperatureBean;
import com.vanzoo.ble.bean.ClockReminderBean;
import com.vanzoo.ble.bean.DrinkWaterReminderBean;
import com.vanzoo.ble.bean.EcgBean;
import com.vanzoo.ble.bean.HandleTestResultBean;
import com.vanzoo.ble.bean.LastDataBean;
import com.vanzoo.ble.bean.NotDisturbBean;
import com.vanzoo.ble.bean.SedentaryReminderBean;
import com.vanzoo.ble.bean.SegmentStepBean;
import com.vanzoo.ble.bean.SleepBean;
import com.vanzoo.ble.bean.SleepDetailBean;
import com.vanzoo.ble.bean.SportBean;
import com.vanzoo.ble.bean.SportDetailBean;
import com.vanzoo.ble.bean.SystemCmd;
import com.vanzoo.ble.bean.TotalStepBean;
import com.vanzoo.ble.remote.BleCallBack;
import com.vanzoo.ble.remote.BleConnectionListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import standin.Watch;
import standin.Watches;

/**
 * The connection to one watch. Settings and commands go into the watch's kept state; answers are
 * read from the watch's "vanzoo" section and its kept state and arrive later on the main looper.
 * Commands to a watch that is not connected throw; queries to it are not answered.
 */
public class BleConnectHelper {
    private static final String SDK = "vanzoo";
    /** How long an attempt to reach an address that does not answer takes to fail. */
    private static final long CONNECT_TIMEOUT_MS = 5000;
    /** Spacing of what the watch pushes on its own (ECG samples, battery levels). */
    private static final long PUSH_INTERVAL_MS = 1000;
    /** How long a manual measurement takes before the watch reports it. */
    private static final long MEASURE_MS = 2000;

    private final Application application;
    private BleConnectionListener connectionListener;
    private BleCallBack<List<AutoTestConfig>> autoTestConfigListener;
    private BleCallBack<Integer> batteryListener;
    private BleCallBack<HandleTestResultBean> handleTestListener;
    private BleCallBack<List<EcgBean>> ecgListener;
    /** The connected watch, null when there is no connection. */
    private Watch watch;
    /** Counts connection attempts and ends, so that answers of an ended link are dropped. */
    private int link;
    /** The next reading a running manual measurement reports. */
    private int measureIndex;

    public BleConnectHelper(Application application) {
        this.application = application;
    }

    public void setBleConnectionListener(BleConnectionListener listener) {
        connectionListener = listener;
    }

    public boolean isConnected() {
        return watch != null;
    }

    /** Connects to the watch at mac; a device not in range (or Bluetooth off) fails after a while. */
    public void connection(String mac) {
        int attempt = ++link;
        Watch w = Watches.find(mac);
        BluetoothAdapter adapter = adapter();
        if (w == null || w.inBoot || adapter == null || !adapter.isEnabled()) {
            Watches.later(CONNECT_TIMEOUT_MS, () -> {
                if (attempt == link && connectionListener != null) connectionListener.onConnectionFail();
            });
            return;
        }
        Watches.later(() -> {
            if (attempt != link) return;
            watch = w;
            if (connectionListener != null) connectionListener.onConnectionSuccess();
            if (connectionListener != null && watch == w) connectionListener.discoveredServices();
            if (w.json.getBooleanValue("pairs") && !w.kept.getBooleanValue("bonded")) {
                BluetoothDevice device = adapter.getRemoteDevice(w.address());
                Watches.later(() -> bondState(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
                Watches.later(2 * Watches.ANSWER_DELAY_MS, () -> {
                    w.kept.put("bonded", true);
                    bondState(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
                });
            }
        });
    }

    public void disConnection() {
        link++;
        if (watch != null) end();
    }

    private void end() {
        link++;
        watch = null;
        Watches.later(() -> {
            if (connectionListener != null) connectionListener.disConnection();
        });
    }

    // ─── commands (kept by the watch) ───────────────────────────

    public void setEcgTestEnable(int enable) {
        keep("ecgTestEnable", enable);
        streamEcg();
    }

    public void setFindPhone(int status) {
        keep("findPhone", status);
    }

    public void setSedentaryReminder(SedentaryReminderBean bean) {
        keep("sedentaryReminder", JSON.toJSON(bean));
    }

    public void setDrinkWaterReminder(DrinkWaterReminderBean bean) {
        keep("drinkWaterReminder", JSON.toJSON(bean));
    }

    public void setClockReminder(ClockReminderBean bean) {
        JSONObject clocks = connected().kept.getJSONObject("clockReminders");
        if (clocks == null) clocks = new JSONObject();
        clocks.put(String.valueOf(bean.getId()), JSON.toJSON(bean));
        keep("clockReminders", clocks);
    }

    public void setNotDisturbMode(NotDisturbBean bean) {
        keep("notDisturb", JSON.toJSON(bean));
    }

    public void setDeviceTime() {
        keep("deviceTime", System.currentTimeMillis());
    }

    public void setTemperatureSystem(int system) {
        keep("temperatureSystem", system);
    }

    public void setHourAndSystem(int system) {
        keep("hourSystem", system);
    }

    public void notifyFirmwareUploadDataCmd(int type) {
        keep("firmwareUploadType", type);
    }

    /** SYSTEM_FORMAT wipes the watch's records; SYSTEM_BOOT restarts it, which ends the link. */
    public void setSystemCmd(int cmd) {
        Watch w = connected();
        keep("systemCmd", cmd);
        if (cmd == SystemCmd.INSTANCE.getSYSTEM_FORMAT()) {
            w.kept.put("formatted", true);
        } else if (cmd == SystemCmd.INSTANCE.getSYSTEM_BOOT()) {
            Watches.later(() -> {
                if (watch == w) end();
            });
        }
    }

    public void setAutoTestConfig(AutoTestConfig config) {
        Watch w = connected();
        JSONObject set = w.kept.getJSONObject("autoTestConfigs");
        if (set == null) set = new JSONObject();
        set.put(String.valueOf(config.getType()), JSON.toJSON(config));
        keep("autoTestConfigs", set);
        if (autoTestConfigListener != null) answer(autoTestConfigListener, autoTestConfigs(w));
    }

    /** 1 starts a manual measurement of the type, whose result the watch reports when done. */
    public void setHandleTest(int type, int enable) {
        Watch w = connected();
        JSONObject test = new JSONObject();
        test.put("type", type);
        test.put("enable", enable);
        keep("handleTest", test);
        if (enable == 1) {
            measureIndex = 0;
            int at = link;
            Watches.later(MEASURE_MS, () -> {
                JSONObject now = w.kept.getJSONObject("handleTest");
                if (at == link && now == test) reportHandleTest(w, type);
            });
        }
    }

    // ─── listeners (the watch pushes) ───────────────────────────

    public void listenAutoTestConfig(BleCallBack<List<AutoTestConfig>> callBack) {
        autoTestConfigListener = callBack;
        if (watch != null && callBack != null) answer(callBack, autoTestConfigs(watch));
    }

    public void listenHandleTestResult(BleCallBack<HandleTestResultBean> callBack) {
        handleTestListener = callBack;
    }

    /** Asks for the current result of a manual measurement; it comes through listenHandleTestResult. */
    public void getHandleTestResult(int type) {
        if (watch != null) {
            Watch w = watch;
            int at = link;
            Watches.later(() -> {
                if (at == link) reportHandleTest(w, type);
            });
        }
    }

    private void reportHandleTest(Watch w, int type) {
        JSONArray readings = Watches.object(w.section(SDK), "handleTest").getJSONArray(String.valueOf(type));
        if (handleTestListener == null || readings == null || readings.isEmpty()) return;
        JSONObject r = readings.getJSONObject(Math.min(measureIndex++, readings.size() - 1));
        handleTestListener.result(new HandleTestResultBean(type, r.getIntValue("status"), r.getIntValue("data"),
                r.getIntValue("extData"), System.currentTimeMillis()));
    }

    public void listenEcgTestData(BleCallBack<List<EcgBean>> callBack) {
        ecgListener = callBack;
        streamEcg();
    }

    /** While ECG is on and listened to, the watch pushes its ECG batches one after another. */
    private void streamEcg() {
        Watch w = watch;
        if (w == null || ecgListener == null || w.kept.getIntValue("ecgTestEnable") != 1) return;
        JSONArray batches = records(w, "ecgTest");
        int at = link;
        for (int i = 0; i < batches.size(); i++) {
            JSONArray batch = batches.getJSONArray(i);
            Watches.later((i + 1) * PUSH_INTERVAL_MS, () -> {
                if (at != link || ecgListener == null || w.kept.getIntValue("ecgTestEnable") != 1) return;
                List<EcgBean> beans = new ArrayList<>();
                for (int j = 0; j < batch.size(); j++) beans.add(ecg(batch.getJSONObject(j)));
                ecgListener.result(beans);
            });
        }
    }

    /** The watch reports its level now, then each of its "batteryReports"; null stops listening. */
    public void listenBatteryLevel(BleCallBack<Integer> callBack) {
        batteryListener = callBack;
        Watch w = watch;
        if (w == null || callBack == null) return;
        answer(callBack, battery(w));
        JSONArray reports = w.section(SDK).getJSONArray("batteryReports");
        int at = link;
        for (int i = 0; reports != null && i < reports.size(); i++) {
            int level = reports.getIntValue(i);
            Watches.later((i + 1) * PUSH_INTERVAL_MS, () -> {
                if (at != link || batteryListener != callBack) return;
                w.kept.put("battery", level);
                callBack.result(level);
            });
        }
    }

    // ─── queries ────────────────────────────────────────────────

    public void getBatteryLevel(BleCallBack<Integer> callBack) {
        if (watch != null) answer(callBack, battery(watch));
    }

    public void getDeviceSoftWareVersion(BleCallBack<String> callBack) {
        if (watch != null) answer(callBack, watch.section(SDK).getString("softwareVersion"));
    }

    public void getLastData(BleCallBack<LastDataBean> callBack) {
        if (watch == null) return;
        JSONObject d = Watches.object(watch.section(SDK), "lastData");
        answer(callBack, new LastDataBean(d.getIntValue("step"), d.getIntValue("totalCalorie"),
                d.getIntValue("totalDistance"), d.getIntValue("distance"), d.getIntValue("heartRate"),
                d.getIntValue("bloodHighPressure"), d.getIntValue("bloodLowPressure"), d.getIntValue("bloodOxygen"),
                d.getIntValue("ecg"), d.getIntValue("hrv"), d.getFloatValue("bodyTemperature"),
                d.getIntValue("pressure"), d.getIntValue("sleepTime"), d.getIntValue("sportType")));
    }

    /** Answers true once the watch restarted into its boot loader (it then leaves the link). */
    public void switchToBoot(BleCallBack<Boolean> callBack) {
        Watch w = watch;
        boolean can = w != null && w.json.getString("bootAddress") != null;
        Watches.later(() -> {
            if (can && watch == w) {
                w.inBoot = true;
                end();
            }
            callBack.result(can);
        });
    }

    public void syncTotalStepData(BleCallBack<List<TotalStepBean>> callBack) {
        sync("totalSteps", callBack, r -> new TotalStepBean(r.getString("date"), r.getIntValue("step"),
                r.getIntValue("calories"), r.getIntValue("distance")));
    }

    public void syncSegmentStepData(BleCallBack<List<SegmentStepBean>> callBack) {
        sync("segmentSteps", callBack, r -> new SegmentStepBean(r.getIntValue("step"), r.getIntValue("calories"),
                r.getString("startTime"), r.getString("endTime")));
    }

    public void syncSleepData(BleCallBack<List<SleepBean>> callBack) {
        sync("sleep", callBack, r -> new SleepBean(r.getString("statisticTime"), r.getIntValue("startSleepHour"),
                r.getIntValue("startSleepMinute"), r.getIntValue("endSleepHour"), r.getIntValue("endSleepMinute"),
                r.getIntValue("totalTimes"), r.getIntValue("deepSleepTimes"), r.getIntValue("lightSleepTimes"),
                r.getIntValue("wakeupTimes"), beans(r.getJSONArray("sleepDetailList"),
                        d -> new SleepDetailBean(d.getString("startTime"), d.getString("endTime"),
                                d.getIntValue("sleepType")))));
    }

    /** Each sport session comes as one answer; a watch without sessions answers null once. */
    public void syncSportData(BleCallBack<SportBean> callBack) {
        if (watch == null) return;
        List<SportBean> sports = beans(records(watch, "sports"), r -> new SportBean(r.getIntValue("type"),
                r.getString("startTime"), r.getString("endTime"), r.getIntValue("totalStep"),
                r.getIntValue("totalDistance"), r.getIntValue("totalCalories"),
                beans(r.getJSONArray("sportDetailList"), d -> new SportDetailBean(d.getString("time"),
                        d.getIntValue("heartRate"), d.getIntValue("step"), d.getIntValue("distance")))));
        if (sports.isEmpty()) answer(callBack, null);
        for (SportBean sport : sports) answer(callBack, sport);
    }

    public void syncAutoHeartData(BleCallBack<List<AutoHeartBean>> callBack) {
        sync("autoHeart", callBack, r -> new AutoHeartBean(r.getIntValue("heartRate"), r.getString("time")));
    }

    public void syncAutoBloodOxygenData(BleCallBack<List<AutoBloodOxygenBean>> callBack) {
        sync("autoBloodOxygen", callBack,
                r -> new AutoBloodOxygenBean(r.getIntValue("bloodOxygen"), r.getString("time")));
    }

    public void syncAutoBloodPressureData(BleCallBack<List<AutoBloodPressureBean>> callBack) {
        sync("autoBloodPressure", callBack, r -> new AutoBloodPressureBean(r.getIntValue("highBloodPressure"),
                r.getIntValue("lowBloodPressure"), r.getString("time")));
    }

    public void syncBodyTemperatureData(BleCallBack<List<BodyTemperatureBean>> callBack) {
        sync("bodyTemperature", callBack,
                r -> new BodyTemperatureBean(r.getFloatValue("temperature"), r.getString("time")));
    }

    public void syncAutoHRVData(BleCallBack<List<AutoHRVBean>> callBack) {
        sync("autoHRV", callBack, r -> new AutoHRVBean(r.getIntValue("hrv"), r.getString("time")));
    }

    public void syncAutoPressureData(BleCallBack<List<AutoPressureBean>> callBack) {
        sync("autoPressure", callBack, r -> new AutoPressureBean(r.getIntValue("pressure"), r.getString("time")));
    }

    public void syncAutoEcgData(BleCallBack<List<EcgBean>> callBack) {
        sync("autoEcg", callBack, BleConnectHelper::ecg);
    }

    // ─── the link to the watch ──────────────────────────────────

    private Watch connected() {
        if (watch == null) throw new IllegalStateException("device not connected");
        return watch;
    }

    private void keep(String name, Object value) {
        connected().kept.put(name, value);
    }

    private <T> void answer(BleCallBack<T> callBack, T value) {
        int at = link;
        Watches.later(() -> {
            if (at == link && callBack != null) callBack.result(value);
        });
    }

    private <T> void sync(String kind, BleCallBack<List<T>> callBack, Function<JSONObject, T> make) {
        if (watch != null) answer(callBack, beans(records(watch, kind), make));
    }

    /** A kind of records the watch holds; none once it was formatted. */
    private static JSONArray records(Watch w, String kind) {
        return w.kept.getBooleanValue("formatted") ? new JSONArray() : w.records(SDK, kind);
    }

    private static <T> List<T> beans(JSONArray records, Function<JSONObject, T> make) {
        List<T> list = new ArrayList<>();
        for (int i = 0; records != null && i < records.size(); i++) list.add(make.apply(records.getJSONObject(i)));
        return list;
    }

    private static EcgBean ecg(JSONObject r) {
        return new EcgBean(r.getIntValue("ecg"), r.getString("time"));
    }

    private static int battery(Watch w) {
        return w.kept.containsKey("battery") ? w.kept.getIntValue("battery") : w.section(SDK).getIntValue("battery");
    }

    /** The file's auto-test configs, each replaced or joined by the one set for its type. */
    private static List<AutoTestConfig> autoTestConfigs(Watch w) {
        Map<Integer, JSONObject> byType = new LinkedHashMap<>();
        JSONArray file = w.records(SDK, "autoTestConfigs");
        for (int i = 0; i < file.size(); i++) byType.put(file.getJSONObject(i).getIntValue("type"), file.getJSONObject(i));
        JSONObject set = Watches.object(w.kept, "autoTestConfigs");
        for (String type : set.keySet()) byType.put(Integer.valueOf(type), set.getJSONObject(type));
        List<AutoTestConfig> list = new ArrayList<>();
        for (JSONObject c : byType.values()) {
            list.add(new AutoTestConfig(c.getIntValue("type"), c.getIntValue("enable"), c.getIntValue("interval")));
        }
        return list;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    /** The radio's bond-state broadcast for a watch that pairs. */
    private void bondState(BluetoothDevice device, int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        application.sendBroadcast(intent);
    }
}
