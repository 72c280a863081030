// Stand-in for the CRP watch SDK's connection (com.crrepa.ble.conn.CRPBleConnection): commands to the watch of the watch file and its answers through the listeners.
package com.crrepa.ble.conn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHrvInfo;
import com.crrepa.ble.conn.bean.CRPHistoryStressInfo;
import com.crrepa.ble.conn.bean.CRPHistoryTempInfo;
import com.crrepa.ble.conn.bean.CRPSleepChronotypeInfo;
import com.crrepa.ble.conn.bean.CRPSleepDetailsInfo;
import com.crrepa.ble.conn.bean.CRPSleepInfo;
import com.crrepa.ble.conn.bean.CRPStepsDetailsInfo;
import com.crrepa.ble.conn.bean.CRPStepsInfo;
import com.crrepa.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPTimingHrvInfo;
import com.crrepa.ble.conn.callback.CRPFirmwareVersionCallback;
import com.crrepa.ble.conn.callback.CRPHardwareCheckCallback;
import com.crrepa.ble.conn.callback.CRPShutDownCallback;
import com.crrepa.ble.conn.listener.CRPBatteryListener;
import com.crrepa.ble.conn.listener.CRPBleConnectionStateListener;
import com.crrepa.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.crrepa.ble.conn.listener.CRPBloodPressureChangeListener;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPHrvChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepsChangeListener;
import com.crrepa.ble.conn.listener.CRPStressChangeListener;
import com.crrepa.ble.conn.listener.CRPTempChangeListener;
import com.crrepa.ble.conn.listener.CRPWearStateChangeListener;
import com.crrepa.ble.conn.type.CRPHistoryDay;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import standin.Watch;
import standin.Watches;

import static com.crrepa.ble.conn.listener.CRPBleConnectionStateListener.STATE_CONNECTED;
import static com.crrepa.ble.conn.listener.CRPBleConnectionStateListener.STATE_CONNECTING;
import static com.crrepa.ble.conn.listener.CRPBleConnectionStateListener.STATE_DISCONNECTED;

/**
 * The link to one watch. Commands reach the watch only while connected; its answers come later on
 * the main looper through the listener set at that time, computed from the watch's "crp" section
 * and the settings it keeps (Watch.kept, keys "crp.*"). A kind the watch holds no record of is
 * not answered.
 */
public class CRPBleConnection {
    /** How far apart the readings of a measurement (and wear changes) come. */
    static final long READING_MS = 1000;
    /** How long a connection attempt to a watch that is not in range lasts. */
    static final long CONNECT_TIMEOUT_MS = 1000;

    private static final int HEART = 0, PRESSURE = 1, OXYGEN = 2, HRV = 3, STRESS = 4, WEAR = 5;

    /** The watch at the other end while connected, else null. */
    private Watch watch;
    private int state = STATE_DISCONNECTED;
    private boolean closed;
    /** Per series kind: bumped on each start and stop, so that a stopped series stops delivering. */
    private final int[] runs = new int[6];

    private CRPBleConnectionStateListener connectionStateListener;
    private CRPBatteryListener batteryListener;
    private CRPWearStateChangeListener wearStateChangeListener;
    private CRPHeartRateChangeListener heartRateChangeListener;
    private CRPBloodPressureChangeListener bloodPressureListener;
    private CRPBloodOxygenChangeListener bloodOxygenChangeListener;
    private CRPHrvChangeListener hrvChangeListener;
    private CRPStressChangeListener stressChangeListener;
    private CRPTempChangeListener tempChangeListener;
    private CRPSleepChangeListener sleepChangeListener;
    private CRPStepsChangeListener stepsChangeListener;

    /**
     * This stub never opens a Bluetooth link, whereas the SDK connects to the watch over
     * Bluetooth. Instead, one looper turn later it reports connecting and looks the address up in
     * the watch file. If the watch is there and not shut down ("crp.off"), it reports connected
     * one turn after that. Otherwise, or with the radio off, it reports disconnected after
     * CONNECT_TIMEOUT_MS.
     */
    CRPBleConnection(String address, boolean radioOn) {
        Watches.later(() -> {
            if (closed) return;
            change(STATE_CONNECTING);
            Watch w = radioOn ? Watches.find(address) : null;
            if (w != null && !w.kept.getBooleanValue("crp.off")) {
                Watches.later(() -> {
                    if (closed) return;
                    watch = w;
                    change(STATE_CONNECTED);
                });
            } else {
                Watches.later(CONNECT_TIMEOUT_MS, this::lost);
            }
        });
    }

    boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    private void change(int newState) {
        state = newState;
        if (connectionStateListener != null) connectionStateListener.onConnectionStateChange(newState);
    }

    /** The link ended from the watch's side (or never came up). */
    private void lost() {
        if (closed) return;
        closed = true;
        watch = null;
        change(STATE_DISCONNECTED);
    }

    /** Sends a command: the watch answers later, if the link is up now and still up then. */
    private void send(long delayMs, Runnable answer) {
        final Watch w = watch;
        if (w == null || state != STATE_CONNECTED) return;
        Watches.later(delayMs, () -> {
            if (watch == w && state == STATE_CONNECTED) answer.run();
        });
    }

    private void send(Runnable answer) {
        send(Watches.ANSWER_DELAY_MS, answer);
    }

    private JSONObject crp() {
        return watch.section("crp");
    }

    private JSONArray records(String kind) {
        return watch.records("crp", kind);
    }

    /** The record of one day in a list kept by days ago, or null. */
    private Object ofDay(String kind, CRPHistoryDay day) {
        JSONArray days = records(kind);
        int i = day.ordinal();
        return i < days.size() ? days.get(i) : null;
    }

    /** Delivers a series: reading i after (i + 1) readings' time, then the end, unless stopped. */
    private void series(int kind, int count, IntConsumer reading, Runnable end) {
        final int run = ++runs[kind];
        for (int i = 0; i < count; i++) {
            final int n = i;
            send((i + 1) * READING_MS, () -> {
                if (runs[kind] == run) reading.accept(n);
            });
        }
        if (end != null && count > 0) {
            send(count * READING_MS + Watches.ANSWER_DELAY_MS, () -> {
                if (runs[kind] == run) end.run();
            });
        }
    }

    private static List<Integer> ints(JSONArray a) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) list.add(a.getInteger(i));
        return list;
    }

    // ===== connection =====

    public void setConnectionStateListener(CRPBleConnectionStateListener listener) {
        connectionStateListener = listener;
    }

    /** Ends the link; a link that was up or coming up reports disconnected later. */
    public void close() {
        if (closed) return;
        closed = true;
        watch = null;
        boolean wasOpen = state != STATE_DISCONNECTED;
        state = STATE_DISCONNECTED;
        if (wasOpen) {
            Watches.later(() -> {
                if (connectionStateListener != null) {
                    connectionStateListener.onConnectionStateChange(STATE_DISCONNECTED);
                }
            });
        }
    }

    public void querySupportHardwareCheck(CRPHardwareCheckCallback callback) {
        send(() -> {
            JSONObject support = crp().getJSONObject("hardwareSupport");
            if (support == null) return;
            callback.onSupportHardwareCheck(checks(support));
            JSONObject result = crp().getJSONObject("hardwareResult");
            if (result != null) callback.onHardwareCheckResult(checks(result));
        });
    }

    private static Map<Integer, Boolean> checks(JSONObject o) {
        Map<Integer, Boolean> map = new LinkedHashMap<>();
        for (String key : o.keySet()) map.put(Integer.valueOf(key), o.getBoolean(key));
        return map;
    }

    // ===== battery, wear, firmware =====

    public void setBatteryListener(CRPBatteryListener listener) {
        batteryListener = listener;
    }

    public void queryBattery() {
        send(() -> {
            Integer raw = crp().getInteger("battery");
            if (raw != null && batteryListener != null) batteryListener.onBattery(raw);
        });
    }

    public void queryRealTimeBattery() {
        send(() -> {
            Integer raw = crp().getInteger("battery");
            Integer voltage = crp().getInteger("voltage");
            if (raw != null && voltage != null && batteryListener != null) {
                batteryListener.onRealTimeBattery(raw, voltage);
            }
        });
    }

    /** The watch reports its wear changes ("wear") one after another to a new listener. */
    public void setWearStateChangeListener(CRPWearStateChangeListener listener) {
        wearStateChangeListener = listener;
        if (watch == null) return;
        JSONArray wear = records("wear");
        series(WEAR, wear.size(), i -> {
            if (wearStateChangeListener != null) wearStateChangeListener.onWearStateChange(wear.getBooleanValue(i));
        }, null);
    }

    public void queryFirmwareVersion(CRPFirmwareVersionCallback callback) {
        send(() -> {
            String version = crp().getString("firmwareVersion");
            if (version != null) callback.onVersion(version);
        });
    }

    // ===== heart rate =====

    public void setHeartRateChangeListener(CRPHeartRateChangeListener listener) {
        heartRateChangeListener = listener;
    }

    /** Live readings ("heartRate"), then the measured value (the last reading). */
    public void startMeasureHeartRate() {
        if (watch == null) return;
        JSONArray hr = records("heartRate");
        series(HEART, hr.size(), i -> {
            if (heartRateChangeListener != null) heartRateChangeListener.onRealtimeHeartRate(hr.getIntValue(i));
        }, () -> {
            if (heartRateChangeListener != null) heartRateChangeListener.onHeartRate(hr.getIntValue(hr.size() - 1));
        });
    }

    public void stopMeasureHeartRate() {
        runs[HEART]++;
    }

    public void queryHistoryHeartRate() {
        send(() -> {
            JSONArray a = records("historyHeartRate");
            if (a.isEmpty() || heartRateChangeListener == null) return;
            List<CRPHistoryHeartRateInfo> list = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                JSONObject o = a.getJSONObject(i);
                list.add(new CRPHistoryHeartRateInfo(o.getLongValue("time"), o.getIntValue("hr")));
            }
            heartRateChangeListener.onHistoryHeartRate(list);
        });
    }

    public void enableTimingHeartRate(int minutes) {
        setTiming("crp.timingHeartRate", minutes, this::reportHeartTiming);
    }

    public void disableTimingHeartRate() {
        setTiming("crp.timingHeartRate", 0, this::reportHeartTiming);
    }

    public void queryTimingHeartRateState() {
        send(this::reportHeartTiming);
    }

    /** Keeps a timing interval (0 = off) on the watch, which then reports its setting back. */
    private void setTiming(String key, int minutes, Runnable report) {
        send(() -> {
            watch.kept.put(key, minutes);
            report.run();
        });
    }

    private void reportHeartTiming() {
        int minutes = watch.kept.getIntValue("crp.timingHeartRate");
        if (heartRateChangeListener == null) return;
        heartRateChangeListener.onTimingInterval(minutes);
        JSONArray timed = records("timingHeartRate");
        if (minutes > 0 && !timed.isEmpty()) {
            heartRateChangeListener.onTimingHeartRate(new CRPHeartRateInfo(ints(timed)));
        }
    }

    // ===== blood pressure =====

    public void setBloodPressureListener(CRPBloodPressureChangeListener listener) {
        bloodPressureListener = listener;
    }

    /** One reading per [systolic, diastolic] pair of "bloodPressure". */
    public void startMeasureBloodPressure() {
        if (watch == null) return;
        JSONArray bp = records("bloodPressure");
        series(PRESSURE, bp.size(), i -> {
            JSONArray pair = bp.getJSONArray(i);
            if (bloodPressureListener != null) bloodPressureListener.onBloodPressureChange(pair.getIntValue(0), pair.getIntValue(1));
        }, null);
    }

    public void stopMeasureBloodPressure() {
        runs[PRESSURE]++;
    }

    // ===== blood oxygen =====

    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener listener) {
        bloodOxygenChangeListener = listener;
    }

    /** Whether the watch measures SpO2 in sleep (if the file says), then the readings. */
    public void startMeasureBloodOxygen() {
        if (watch == null) return;
        Boolean sleep = crp().getBoolean("supportSleepBloodOxygen");
        if (sleep != null) {
            send(() -> {
                if (bloodOxygenChangeListener != null) bloodOxygenChangeListener.onSupportSleepBloodOxygen(sleep);
            });
        }
        JSONArray bo = records("bloodOxygen");
        series(OXYGEN, bo.size(), i -> {
            if (bloodOxygenChangeListener != null) bloodOxygenChangeListener.onBloodOxygen(bo.getIntValue(i));
        }, null);
    }

    public void stopMeasureBloodOxygen() {
        runs[OXYGEN]++;
    }

    public void enableTimingBloodOxygen(int minutes) {
        setTiming("crp.timingBloodOxygen", minutes, this::reportOxygenTiming);
    }

    public void disableTimingBloodOxygen() {
        setTiming("crp.timingBloodOxygen", 0, this::reportOxygenTiming);
    }

    private void reportOxygenTiming() {
        int minutes = watch.kept.getIntValue("crp.timingBloodOxygen");
        if (bloodOxygenChangeListener == null) return;
        bloodOxygenChangeListener.onTimingInterval(minutes);
        JSONArray timed = records("timingBloodOxygen");
        if (minutes > 0 && !timed.isEmpty()) {
            bloodOxygenChangeListener.onTimingBloodOxygen(new CRPTimingBloodOxygenInfo(ints(timed)));
        }
    }

    public void queryHistoryBloodOxygen() {
        send(() -> {
            JSONArray a = records("historyBloodOxygen");
            if (a.isEmpty() || bloodOxygenChangeListener == null) return;
            List<CRPHistoryBloodOxygenInfo> list = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                JSONObject o = a.getJSONObject(i);
                list.add(new CRPHistoryBloodOxygenInfo(o.getLongValue("time"), o.getIntValue("spo2")));
            }
            bloodOxygenChangeListener.onHistoryBloodOxygen(list);
        });
    }

    // ===== HRV =====

    public void setHrvChangeListener(CRPHrvChangeListener listener) {
        hrvChangeListener = listener;
    }

    public void startMeasureHrv() {
        if (watch == null) return;
        JSONArray hrv = records("hrv");
        series(HRV, hrv.size(), i -> {
            if (hrvChangeListener != null) hrvChangeListener.onHrv(hrv.getIntValue(i));
        }, null);
    }

    public void stopMeasureHrv() {
        runs[HRV]++;
    }

    public void enableTimingHrv(int minutes) {
        setTiming("crp.timingHrv", minutes, this::reportHrvTiming);
    }

    public void disableTimingHrv() {
        setTiming("crp.timingHrv", 0, this::reportHrvTiming);
    }

    private void reportHrvTiming() {
        int minutes = watch.kept.getIntValue("crp.timingHrv");
        if (hrvChangeListener == null) return;
        hrvChangeListener.onTimingInterval(minutes);
        JSONArray timed = records("timingHrv");
        if (minutes > 0 && !timed.isEmpty()) hrvChangeListener.onTimingHrv(new CRPTimingHrvInfo(ints(timed)));
    }

    public void queryHistoryHrv() {
        send(() -> {
            JSONArray a = records("historyHrv");
            if (a.isEmpty() || hrvChangeListener == null) return;
            List<CRPHistoryHrvInfo> list = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                JSONObject o = a.getJSONObject(i);
                list.add(new CRPHistoryHrvInfo(o.getLongValue("time"), o.getIntValue("hrv")));
            }
            hrvChangeListener.onHistoryHrv(list);
        });
    }

    // ===== stress =====

    public void setStressChangeListener(CRPStressChangeListener listener) {
        stressChangeListener = listener;
    }

    public void startMeasureStress() {
        if (watch == null) return;
        JSONArray stress = records("stress");
        series(STRESS, stress.size(), i -> {
            if (stressChangeListener != null) stressChangeListener.onStressChange(stress.getIntValue(i));
        }, null);
    }

    public void stopMeasureStress() {
        runs[STRESS]++;
    }

    public void queryHistoryStress() {
        send(() -> {
            JSONArray a = records("historyStress");
            if (a.isEmpty() || stressChangeListener == null) return;
            List<CRPHistoryStressInfo> list = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                JSONObject o = a.getJSONObject(i);
                list.add(new CRPHistoryStressInfo(new Date(o.getLongValue("time")), o.getIntValue("stress")));
            }
            stressChangeListener.onHistoryStressChange(list);
        });
    }

    // ===== temperature =====

    public void setTempChangeListener(CRPTempChangeListener listener) {
        tempChangeListener = listener;
    }

    public void enableTimingTemp() {
        setTempTiming(true);
    }

    public void disableTimingTemp() {
        setTempTiming(false);
    }

    private void setTempTiming(boolean on) {
        send(() -> {
            watch.kept.put("crp.timingTemp", on);
            if (tempChangeListener != null) tempChangeListener.onTimingState(on);
        });
    }

    /** One day's temperatures ("temperature", by days ago; null entries kept). */
    public void queryHistoryTemp(CRPHistoryDay day) {
        send(() -> {
            Object temps = ofDay("temperature", day);
            if (!(temps instanceof JSONArray) || tempChangeListener == null) return;
            JSONArray a = (JSONArray) temps;
            List<Float> list = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) list.add(a.getFloat(i));
            tempChangeListener.onHistoryTempChange(new CRPHistoryTempInfo(list));
        });
    }

    // ===== sleep =====

    public void setSleepChangeListener(CRPSleepChangeListener listener) {
        sleepChangeListener = listener;
    }

    /** One night ("sleep", by days ago): its stages, and the minutes of each kind they add up to. */
    public void queryHistorySleep(CRPHistoryDay day) {
        send(() -> {
            Object night = ofDay("sleep", day);
            if (!(night instanceof JSONObject) || sleepChangeListener == null) return;
            sleepChangeListener.onHistorySleepChange(day, sleepInfo(((JSONObject) night).getJSONArray("details")));
        });
    }

    /** Sleep stage types: 0 awake, 1 light, 2 deep, 3 REM; start and end in minutes of the day. */
    private static CRPSleepInfo sleepInfo(JSONArray stages) {
        int[] byType = new int[4];
        List<CRPSleepInfo.DetailBean> details = new ArrayList<>();
        for (int i = 0; stages != null && i < stages.size(); i++) {
            JSONObject s = stages.getJSONObject(i);
            int start = s.getIntValue("start");
            int end = s.getIntValue("end");
            int minutes = ((end - start) % 1440 + 1440) % 1440;
            int type = s.getIntValue("type");
            byType[type] += minutes;
            details.add(new CRPSleepInfo.DetailBean(start, end, minutes, type));
        }
        return new CRPSleepInfo(byType[1] + byType[2] + byType[3], byType[2], byType[1], byType[0],
                byType[3], details);
    }

    /** The ids of the sleep records ("sleepRecords"), then the end of the transfer. */
    public void queryHistorySleepList() {
        send(() -> {
            JSONArray records = records("sleepRecords");
            if (records.isEmpty() || sleepChangeListener == null) return;
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) ids.add(records.getJSONObject(i).getLong("id"));
            sleepChangeListener.onHistorySleepListChange(ids);
            sleepChangeListener.onSleepEnd(true);
        });
    }

    /** One sleep record by id: its details, then its stages as a sleep info. */
    public void querySleepDetails(int id) {
        send(() -> {
            JSONArray records = records("sleepRecords");
            for (int i = 0; i < records.size(); i++) {
                JSONObject r = records.getJSONObject(i);
                if (r.getIntValue("id") != id || sleepChangeListener == null) continue;
                long start = r.getLongValue("start");
                long end = r.getLongValue("end");
                sleepChangeListener.onSleepDetails(new CRPSleepDetailsInfo(id, (int) ((end - start) / 60000),
                        r.getIntValue("efficiency"), r.getIntValue("score"), new Date(start), new Date(end),
                        CRPSleepDetailsInfo.SleepType.valueOf(r.getString("type"))));
                sleepChangeListener.onSleepInfo(sleepInfo(r.getJSONArray("details")));
                return;
            }
        });
    }

    public void querySleepChronotype() {
        send(() -> {
            JSONObject c = crp().getJSONObject("chronotype");
            if (c == null || sleepChangeListener == null) return;
            sleepChangeListener.onSleepChronotype(new CRPSleepChronotypeInfo(
                    CRPSleepChronotypeInfo.SleepChronotype.valueOf(c.getString("type")),
                    c.getBooleanValue("highConfidence")));
        });
    }

    // ===== steps =====

    public void setStepsChangeListener(CRPStepsChangeListener listener) {
        stepsChangeListener = listener;
    }

    private static CRPStepsInfo stepsInfo(JSONObject o) {
        return new CRPStepsInfo(o.getIntValue("steps"), o.getIntValue("distance"),
                o.getIntValue("calories"), o.getIntValue("time"));
    }

    /** Today's steps: day 0 of "steps". */
    public void queryCurrentSteps() {
        send(() -> {
            Object today = ofDay("steps", CRPHistoryDay.TODAY);
            if (today instanceof JSONObject && stepsChangeListener != null) {
                stepsChangeListener.onCurrentSteps(stepsInfo((JSONObject) today));
            }
        });
    }

    public void queryHistorySteps(CRPHistoryDay day) {
        send(() -> {
            Object steps = ofDay("steps", day);
            if (steps instanceof JSONObject && stepsChangeListener != null) {
                stepsChangeListener.onHistorySteps(day, stepsInfo((JSONObject) steps));
            }
        });
    }

    /** One day's steps per time bucket ("stepsDetails", by days ago; null buckets kept). */
    public void queryHistoryStepsDetails(CRPHistoryDay day) {
        send(() -> {
            Object buckets = ofDay("stepsDetails", day);
            if (buckets instanceof JSONArray && stepsChangeListener != null) {
                stepsChangeListener.onHistoryStepsDetails(new CRPStepsDetailsInfo(day, ints((JSONArray) buckets)));
            }
        });
    }

    // ===== device commands =====

    /** The phone's clock, kept by the watch. */
    public void syncTime() {
        // Unlike the SDK, which sends the time to the watch, this stub only stores the phone's
        // clock, read now, under "crp.time" in the watch's kept settings once the answer delay has
        // passed.
        long now = System.currentTimeMillis();
        send(() -> watch.kept.put("crp.time", now));
    }

    public void removeBond() {
        send(() -> watch.kept.put("crp.bonded", false));
    }

    /** A factory reset: the watch forgets the settings it was sent. */
    public void reset() {
        send(() -> {
            watch.kept.keySet().removeIf(k -> k.startsWith("crp."));
        });
    }

    /** The watch restarts, which ends the link. */
    public void restart() {
        send(this::lost);
    }

    /** The watch confirms, then powers off: the link ends and it no longer answers. */
    public void shutDown(CRPShutDownCallback callback) {
        send(() -> {
            watch.kept.put("crp.off", true);
            callback.onSuccess();
            lost();
        });
    }
}
