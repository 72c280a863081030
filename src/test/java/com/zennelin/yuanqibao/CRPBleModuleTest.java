/*
 * Calls CRPBleModule's methods the way the uni-app host does, with a JSON options object and a
 * UniJSCallback, and checks what comes back through the recording Cb. A one-shot reply arrives
 * through invoke, while pushes from measurements and listeners arrive through invokeAndKeepAlive,
 * each with an event name and data. The watch answers from the crp object in the watch file.
 * pass() lets Radio deliver those answers and advances the main looper for timers such as scan
 * length, measurement pacing and query timeouts. Most tests connect first, since queryBattery, for
 * one, refuses to run while unconnected.
 */
package com.zennelin.yuanqibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crrepa.ble.conn.CRPBleConnection;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Radio;
import standin.Watches;

/** CRPBleModule's methods against a CRP watch of the watch file, as the uni-app host calls them. */
@RunWith(RobolectricTestRunner.class)
public class CRPBleModuleTest {
    private static final String ADDR = "D0:11:22:33:44:01";
    /**
     * Holds the watch's stored data for each feature. stepsDetails holds 15 days: index 0 has a
     * null bucket, 13 days are [1], and day 14 is [7], so the clamping test can tell the first and
     * last day apart. Sleep detail ranges are minutes of the day; the first one crosses midnight,
     * from 1380 to 30.
     */
    private static final String CRP = "{battery:875,voltage:3987,firmwareVersion:'CRP-R01-1.4.2',"
            + "hardwareSupport:{'1':true},wear:[true,false],heartRate:[72,75,78],"
            + "historyHeartRate:[{time:1765800000000,hr:64},{time:1765803600000,hr:61}],timingHeartRate:[66,70],"
            + "bloodPressure:[[118,76],[121,79]],bloodOxygen:[97,98],supportSleepBloodOxygen:true,"
            + "historyBloodOxygen:[{time:1765800000000,spo2:96},{time:1765803600000,spo2:97}],timingBloodOxygen:[96],"
            + "hrv:[45,52],historyHrv:[{time:1765800000000,hrv:48},{time:1765803600000,hrv:50}],timingHrv:[44],"
            + "stress:[30,35],historyStress:[{time:1765800000000,stress:28},{time:1765803600000,stress:33}],"
            + "temperature:[[36.4,null,36.6],[36.5]],"
            + "sleep:[{details:[{start:1380,end:30,type:1},{start:30,end:120,type:2},{start:120,end:135,type:0},{start:135,end:195,type:3}]}],"
            + "sleepRecords:[{id:1,start:0,end:28800000,efficiency:91,score:84,type:'NIGHT',details:[{start:0,end:60,type:2}]},{id:2,start:0,end:1,type:'NAP'}],"
            + "chronotype:{type:'EVENING',highConfidence:true},"
            + "steps:[{steps:6234,distance:12345,calories:4500,time:65},{steps:9120,distance:500,calories:1000,time:90}],"
            + "stepsDetails:[[120,null,0,340]" + ",[1]".repeat(13) + ",[7]]}";

    private CRPBleModule module;

    /** A recording JS callback. */
    private static class Cb implements UniJSCallback {
        final List<JSONObject> got = new ArrayList<>();
        int invokes;

        @Override public void invoke(Object data) { invokes++; got.add((JSONObject) data); }

        @Override public void invokeAndKeepAlive(Object data) { got.add((JSONObject) data); }

        JSONObject last() { return got.get(got.size() - 1); }

        /** The data of each push of one event, in order. */
        List<Object> of(String event) {
            List<Object> l = new ArrayList<>();
            for (JSONObject o : got) if (event.equals(o.getString("event"))) l.add(o.get("data"));
            return l;
        }

        /**
         * The state values of connection pushes, in order: 1 and 2 on a successful connect, and 0
         * when the link ends or fails.
         */
        List<Object> states() {
            List<Object> l = new ArrayList<>();
            for (JSONObject o : got) if (o.containsKey("state")) l.add(o.get("state"));
            return l;
        }
    }

    /**
     * Builds the watch file around a crp object. It has the CRP watch at ADDR plus one other
     * advertiser without crp fields, which the scan test expects to be left out of the device
     * pushes.
     */
    private static String watches(String crp) {
        return "{devices:[{address:'" + ADDR + "',name:'CRP-WATCH',rssi:-60,manufacturerId:1521,"
                + "manufacturerData:'03341202010143525031',crp:" + crp + "},"
                + "{address:'C0:11:22:33:44:55',name:'OTHER',rssi:-50,manufacturerId:22600,manufacturerData:'0102'}]}";
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Radio.phone(app);
        Watches.load(watches(CRP));
        // Cleared before initWithApplication so that a client from an earlier test is not carried
        // into this one.
        ReflectionHelpers.setStaticField(CRPBleModule.class, "appBleClient", null);
        CRPBleModule.initWithApplication(app);
        module = new CRPBleModule();
        // The module needs its host instance, built around a live Activity, before any method is
        // called.
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static JSONObject o(String json) {
        return JSON.parseObject(json);
    }

    /** The radio delivers, then ms pass on the main looper. */
    private static void pass(long ms) {
        Radio.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Compares with a JSON text, whatever the key order. */
    private static void same(String expected, Object actual) {
        assertEquals(JSON.parse(expected), actual);
    }

    private Cb connect(String address) {
        Cb cb = new Cb();
        module.connect(o("{address:'" + address + "'}"), cb);
        // 200 ms is enough for the in-range watch to reach state 2.
        pass(200);
        return cb;
    }

    @Test
    public void sdkReadyFollowsAndroidBluetooth() {
        Cb init = new Cb();
        module.initialize(init);
        // initialize reports the adapter's state. After Radio.bluetooth(false), isBluetoothEnable
        // reads it again and gives false.
        assertEquals(true, init.last().get("bluetoothEnable"));
        Radio.bluetooth(false);
        Cb state = new Cb();
        module.isBluetoothEnable(null, state);
        assertEquals(false, state.last().get("data"));
    }

    @Test
    public void scanShowsOnlyDevicesWithCrpFieldsThenFinishes() {
        Cb scan = new Cb();
        // The CRP watch is pushed within 100 ms, with type and firmwareType added by the module.
        // scanFinish comes after 2 s with count 2, although only one device was pushed.
        module.startScan(o("{seconds:2}"), scan);
        pass(100);
        List<Object> devices = scan.of("device");
        assertEquals(1, devices.size());
        same("{address:'" + ADDR + "',name:'CRP-WATCH',rssi:-60,firmwareType:'CRP1',type:3,isVisable:true}",
                devices.get(0));
        pass(2000);
        assertEquals("scanFinish", scan.last().getString("event"));
        assertEquals(2, scan.last().getIntValue("count"));

        Cb again = new Cb();
        // stopScan ends a 30 s scan at once: one scanFinish arrives, and no scan is left running.
        module.startScan(o("{seconds:30}"), again);
        module.stopScan(null, new Cb());
        assertEquals(1, again.of("scanFinish").size());
        assertTrue(shadowOf(Radio.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectReportsStatesAndDisconnects() {
        Cb noAddress = new Cb();
        // A missing address is refused at once with an error message.
        module.connect(o("{}"), noAddress);
        assertEquals("缺少 address 参数", noAddress.last().getString("msg"));

        // No watch answers this address, so the attempt ends in state 0 by timing out.
        Cb away = connect("D0:11:22:33:44:99");
        pass(1000);
        assertEquals(List.of(1, 0), away.states());

        Cb cb = connect(ADDR);
        assertEquals(List.of(1, 2), cb.states());
        Cb connected = new Cb();
        module.isConnected(null, connected);
        assertEquals(true, connected.last().get("data"));
        // isConnected is false straight after disconnect, while the state 0 push only comes after
        // the looper runs.
        module.disconnect(null, new Cb());
        module.isConnected(null, connected);
        assertEquals(false, connected.last().get("data"));
        pass(100);
        assertEquals(List.of(1, 2, 0), cb.states());
    }

    @Test
    public void batteryIsNormalisedThenCached() {
        Cb early = new Cb();
        // Before a connection the query is refused. After connecting, the raw 875 comes back as 88
        // with raw kept. A second query is answered from the cache, flagged cached, with no time
        // passing.
        module.queryBattery(null, early);
        assertEquals("设备未连接", early.last().getString("msg"));
        connect(ADDR);
        Cb first = new Cb();
        module.queryBattery(null, first);
        pass(200);
        same("{success:true,msg:'',data:88,raw:875}", first.last());
        Cb cached = new Cb();
        module.queryBattery(null, cached);
        assertEquals(true, cached.last().get("cached"));
        assertEquals(88, cached.last().get("data"));
    }

    @Test
    public void reconnectingClosesTheOldLinkAndForgetsTheBattery() {
        Cb first = connect(ADDR);
        module.queryBattery(null, new Cb());
        pass(200);
        // The watch now reports 40. Reconnecting to the same address ends the first link, whose Cb
        // gets state 0, and clears the cached 88, so the new query reads 40. The first entry in
        // cb.got is the isConnected reply, which needs no delivery and so comes before the battery
        // reply.
        Watches.load(watches(CRP.replace("battery:875", "battery:40")));
        Cb second = connect(ADDR);
        Cb cb = new Cb();
        module.queryBattery(null, cb);
        module.isConnected(null, cb);
        pass(200);
        assertEquals("[1, 2, 0] [1, 2] true 40", first.states() + " " + second.states() + " "
                + cb.got.get(0).get("data") + " " + cb.last().get("data"));
    }

    @Test
    public void normalizeBatteryClampsPercentsAndTenths() {
        // normalizeBattery is private, so it is called by reflection. Percent-range values such as
        // 87 pass through, and negatives become 0. Larger values are tenths, rounded half up and
        // capped at 100: 875 gives 88, 874 gives 87, and 1234 gives 100.
        int[][] cases = {{-5, 0}, {87, 87}, {875, 88}, {874, 87}, {1234, 100}};
        for (int[] c : cases) {
            assertEquals((Integer) c[1], ReflectionHelpers.callInstanceMethod(module, "normalizeBattery",
                    ReflectionHelpers.ClassParameter.from(int.class, c[0])));
        }
    }

    @Test
    public void wearChangesArePushed() {
        connect(ADDR);
        Cb cb = new Cb();
        module.listenWearState(null, cb);
        // Three pushes come over 3 s. The first is not checked; then the wear list's true and
        // false follow in order.
        pass(3000);
        assertEquals(3, cb.got.size());
        assertEquals(true, cb.got.get(1).get("data"));
        assertEquals(false, cb.got.get(2).get("data"));
    }

    @Test
    public void heartRateMeasuresHistoryAndTiming() {
        connect(ADDR);
        Cb bad = new Cb();
        // A type other than heart rate gets one failing invoke.
        module.startMeasure(o("{type:'bp'}"), bad);
        assertEquals(1, bad.invokes);
        assertFalse(bad.last().getBooleanValue("success"));

        Cb cb = new Cb();
        // With null options a heart-rate measurement starts. Each heartRate value is pushed as
        // realtimeHeart, and the last one, 78, is also pushed as heart.
        module.startMeasure(null, cb);
        pass(4000);
        assertEquals(List.of(72, 75, 78), cb.of("realtimeHeart"));
        assertEquals(List.of(78), cb.of("heart"));
        module.queryHistoryHeartRate(null, new Cb());
        module.enableTimingHeartRate(o("{minutes:15}"), new Cb());
        module.disableTimingHeartRate(null, new Cb());
        module.queryTimingHeartRateState(null, new Cb());
        pass(200);
        // History entries are pushed with time renamed rawTime. The interval pushes are 15 on
        // enable, 0 on disable, and 0 again from the state query.
        same("[{rawTime:1765800000000,hr:64},{rawTime:1765803600000,hr:61}]", cb.of("historyHeart").get(0));
        assertEquals(List.of(15, 0, 0), cb.of("timingInterval"));
        assertEquals(1, cb.of("timingHeart").size());

        Cb stopped = new Cb();
        module.startMeasure(null, stopped);
        pass(1500);
        // After 1500 ms only the first value, 72, has been pushed, and nothing follows
        // stopMeasure.
        module.stopMeasure(null, new Cb());
        pass(3000);
        assertEquals(List.of(72), stopped.of("realtimeHeart"));
    }

    @Test
    public void bloodPressurePairs() {
        connect(ADDR);
        Cb cb = new Cb();
        module.startBloodPressure(null, cb);
        pass(3000);
        // Each [systolic, diastolic] pair becomes an object, pushed in order.
        same("[{systolic:118,diastolic:76},{systolic:121,diastolic:79}]", cb.of("bloodPressure"));
        Cb stop = new Cb();
        module.stopBloodPressure(null, stop);
        assertEquals(1, stop.invokes);
    }

    @Test
    public void bloodOxygenMeasuresTimingAndHistory() {
        connect(ADDR);
        Cb cb = new Cb();
        module.startBloodOxygen(null, cb);
        module.enableTimingBloodOxygen(o("{interval:30}"), new Cb());
        module.queryHistoryBloodOxygen(null, new Cb());
        pass(3000);
        module.stopBloodOxygen(null, new Cb());
        module.disableTimingBloodOxygen(null, new Cb());
        pass(200);
        // All pushes go to the start callback. They are sleep-spo2 support from
        // supportSleepBloodOxygen, both readings, intervals 30 then 0, one timing record, and the
        // history with rawTime.
        assertEquals(List.of(true), cb.of("supportSleepSpo2"));
        assertEquals(List.of(97, 98), cb.of("spo2"));
        assertEquals(List.of(30, 0), cb.of("timingInterval"));
        assertEquals(1, cb.of("timingSpo2").size());
        same("[{rawTime:1765800000000,spo2:96},{rawTime:1765803600000,spo2:97}]", cb.of("historySpo2").get(0));
    }

    @Test
    public void hrvMeasuresTimingAndHistory() {
        connect(ADDR);
        Cb cb = new Cb();
        module.startHrv(null, cb);
        module.enableTimingHrv(o("{interval:20}"), new Cb());
        pass(3000);
        module.stopHrv(null, new Cb());
        assertEquals(List.of(45, 52), cb.of("hrv"));
        assertEquals(List.of(20), cb.of("timingInterval"));
        assertEquals(1, cb.of("timingHrv").size());
        module.disableTimingHrv(null, new Cb());
        Cb history = new Cb();
        // Unlike the measurement pushes, HRV history comes back through the query's own callback
        // as its single invoke, with the key time kept. Even 9 s later it has not been answered
        // twice.
        module.queryHistoryHrv(null, history);
        pass(9000);
        assertEquals(1, history.invokes);
        same("[{time:1765800000000,hrv:48},{time:1765803600000,hrv:50}]", history.last().get("data"));
    }

    @Test
    public void stressMeasuresAndHistory() {
        connect(ADDR);
        Cb cb = new Cb();
        module.startStress(null, cb);
        pass(3000);
        module.stopStress(null, new Cb());
        assertEquals(List.of(30, 35), cb.of("stress"));
        Cb history = new Cb();
        module.queryHistoryStress(null, history);
        pass(200);
        // Stress history is also returned to the query's own callback, with time kept.
        same("[{time:1765800000000,stress:28},{time:1765803600000,stress:33}]", history.last().get("data"));
    }

    @Test
    public void temperatureTimingAndDays() {
        connect(ADDR);
        Cb cb = new Cb();
        module.listenTemperature(null, cb);
        module.enableTimingTemp(null, new Cb());
        module.queryHistoryTemp(o("{daysAgo:1}"), new Cb());
        module.disableTimingTemp(null, new Cb());
        pass(200);
        // Temperature days are pushed as listed, nulls kept. timingTempState pushes true on enable
        // and false on disable.
        assertEquals("[[36.4,null,36.6],[36.5]]", JSON.toJSONString(cb.of("historyTemp")));
        assertEquals(List.of(true, false), cb.of("timingTempState"));
    }

    @Test
    public void sleepDayListDetailsAndChronotype() {
        connect(ADDR);
        Cb cb = new Cb();
        module.listenSleep(null, cb);
        module.queryHistorySleepList(null, new Cb());
        module.querySleepDetails(o("{id:1}"), new Cb());
        module.querySleepChronotype(null, new Cb());
        pass(200);
        // sleepList holds the record ids, 1 and 2. Record 1 lasts 28800000 ms, which is 480
        // minutes, and its one type-2 detail of 60 minutes counts as deep time.
        assertEquals("[[1,2]]", JSON.toJSONString(cb.of("sleepList")));
        assertEquals(List.of(true), cb.of("sleepEnd"));
        JSONObject details = (JSONObject) cb.of("sleepDetails").get(0);
        assertEquals(480, details.getIntValue("sleepTime"));
        assertEquals("NIGHT", details.getString("type"));
        assertEquals(60, ((JSONObject) cb.of("sleepInfo").get(0)).getIntValue("deepTime"));
        same("{chronotype:'EVENING',highConfidence:true}", cb.of("sleepChronotype").get(0));

        Cb night = new Cb();
        module.queryHistorySleep(null, night);
        pass(200);
        JSONObject n = night.last().getJSONObject("data");
        // Sleep minutes come from the details: type 2 is deep, 1 is light, 0 is awake and 3 is
        // REM. The first span wraps midnight, 1440 - 1380 + 30 = 90 minutes. The total is 90 + 90
        // + 60 = 240, leaving out the 15 awake minutes.
        assertEquals("240 90 90 15 60 4", n.get("totalTime") + " " + n.get("deepTime") + " " + n.get("lightTime")
                + " " + n.get("awakeTime") + " " + n.get("remTime") + " " + n.getJSONArray("details").size());
    }

    @Test
    public void stepsAreScaledPerDay() {
        connect(ADDR);
        Cb listen = new Cb();
        module.listenSteps(null, listen);
        assertEquals("已开始监听步数", listen.last().getString("msg"));
        Cb current = new Cb();
        module.queryCurrentSteps(null, current);
        pass(200);
        // Distance is divided by 100 and calories by 1000, then rounded: 12345 gives 123, and 4500
        // gives 5. The raw values and time are kept.
        same("{steps:6234,distance:123,calories:5,distanceRaw:12345,caloriesRaw:4500,time:65}", current.last().get("data"));
        Cb day = new Cb();
        // daysAgo 1 reads the second steps entry, 9120.
        module.queryHistorySteps(o("{daysAgo:1}"), day);
        pass(200);
        assertEquals(1, day.last().getJSONObject("data").get("daysAgo"));
        assertEquals(9120, day.last().getJSONObject("data").get("steps"));
    }

    @Test
    public void listenersOutliveTheOneShotQueries() {
        connect(ADDR);
        Cb hrv = new Cb(), stress = new Cb(), sleep = new Cb(), steps = new Cb();
        module.startHrv(null, hrv);
        module.startStress(null, stress);
        module.listenSleep(null, sleep);
        module.listenSteps(null, steps);
        pass(1200);
        module.queryHistoryHrv(null, new Cb());
        module.queryHistoryStress(null, new Cb());
        module.queryHistorySleep(null, new Cb());
        module.queryHistorySteps(null, new Cb());
        pass(200);
        module.querySleepDetails(o("{id:1}"), new Cb());
        // The watch pushes today's steps (the stand-in has no live steps of its own).
        ((CRPBleConnection) ReflectionHelpers.getField(module, "bleConnection")).queryCurrentSteps();
        pass(1000);
        // Each listener still got its pushes after the other methods' one-shot queries ran, so
        // those queries leave the long-lived callbacks in place.
        assertEquals("[45, 52] [30, 35] 1 1", hrv.of("hrv") + " " + stress.of("stress") + " "
                + sleep.of("sleepDetails").size() + " " + steps.of("currentSteps").size());
    }

    @Test
    public void stepsDetailsSkipNullBucketsAndClampTheDay() {
        connect(ADDR);
        Cb before = new Cb();
        // daysAgo is clamped to the range 0 to 14. Null buckets are dropped from both the list and
        // the total: 120 + 0 + 340 = 460.
        module.queryHistoryStepsDetails(o("{daysAgo:-3}"), before);
        pass(200);
        Cb after = new Cb();
        module.queryHistoryStepsDetails(o("{daysAgo:20}"), after);
        pass(200);
        same("{daysAgo:0,steps:[120,0,340],total:460}", before.last().get("data"));
        same("{daysAgo:14,steps:[7],total:7}", after.last().get("data"));
    }

    @Test
    public void deviceCommandsReachTheWatch() {
        Cb link = connect(ADDR);
        module.enableTimingHeartRate(o("{minutes:15}"), new Cb());
        module.syncDeviceTime(null, new Cb());
        module.unbindDevice(null, new Cb());
        pass(200);
        JSONObject kept = Watches.find(ADDR).kept;
        // syncDeviceTime stores a time on the watch, unbindDevice clears crp.bonded, and
        // resetDevice empties everything the watch kept.
        assertTrue(kept.getLongValue("crp.time") > 0);
        assertEquals(false, kept.get("crp.bonded"));
        module.resetDevice(null, new Cb());
        pass(200);
        assertTrue(kept.isEmpty());

        Cb restart = new Cb();
        // Restarting ends the link, so link sees state 0.
        module.restartDevice(null, restart);
        pass(200);
        assertEquals("设备正在重启", restart.last().getString("msg"));
        assertEquals(List.of(1, 2, 0), link.states());

        Cb down = connect(ADDR);
        Cb off = new Cb();
        // After shutDownDevice the watch no longer answers, so a new connect fails with 1 then 0.
        module.shutDownDevice(null, off);
        pass(200);
        assertEquals("设备已关机", off.last().getString("msg"));
        assertEquals(List.of(1, 2, 0), down.states());
        Cb again = connect(ADDR);
        pass(1000);
        assertEquals(List.of(1, 0), again.states());
    }

    @Test
    public void firmwareVersionIsTheWatchOne() {
        connect(ADDR);
        Cb cb = new Cb();
        module.queryFirmwareVersion(null, cb);
        pass(200);
        assertEquals("CRP-R01-1.4.2", cb.last().getString("data"));
    }

    @Test
    public void oneShotQueryTimesOutWhenTheWatchHoldsNoRecord() {
        // With an empty crp object the watch never answers. There is no invoke by 7.9 s after the
        // query, and the timeout message arrives by 8.1 s.
        Watches.load(watches("{}"));
        connect(ADDR);
        Cb cb = new Cb();
        module.queryHistorySleep(null, cb);
        pass(7900);
        assertEquals(0, cb.invokes);
        pass(200);
        assertEquals("查询睡眠超时（设备未回调）", cb.last().getString("msg"));
    }
}
