/*
 * Exercises every TestModule method except the firmware update, against a simulated phone with two
 * watches: one has the expected manufacturer id and one does not. setUp loads WATCH, prepares the
 * phone, gives the module a blank Activity and calls initialize with events. events is a HostCb,
 * so like the host it keeps only the answers sent before its first plain invoke. Tests call module
 * methods with Cb recorders and move the main looper clock with pass, because many answers arrive
 * only as time passes. codes reduces each answer to its code or address, which keeps the
 * comparisons short.
 */
package com.example.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vanzoo.ble.BleApplication;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import standin.Radio;
import standin.Watches;

/** TestModule on the vanzoo watch stand-in: every method but the firmware update, and their branches. */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    static final String MAC = "C0:11:22:33:44:55";
    /**
     * The nested block holds the records each sync returns; handleTest lists the manual
     * measurement samples for types 0 and 4, and the second watch has another manufacturer id.
     */
    static final String WATCH = "{devices:[{address:'" + MAC + "',name:'HXZ-W1',manufacturerId:22600,"
            + "bootName:'HXZ_BOOT',bootAddress:'C0:11:22:33:44:56',pairs:true,vanzoo:{battery:86,"
            + "batteryReports:[85,84],softwareVersion:'V1.0.7',lastData:{step:5234,heartRate:72},"
            + "autoTestConfigs:[{type:0,enable:1,interval:30}],totalSteps:[{step:8000},{step:6000}],"
            + "segmentSteps:[{step:300}],sleep:[{totalTimes:420,sleepDetailList:[{sleepType:1},{sleepType:2}]}],"
            + "sports:[{type:1},{type:2}],autoHeart:[{heartRate:71}],autoBloodOxygen:[{bloodOxygen:97}],"
            + "autoBloodPressure:[{highBloodPressure:121}],bodyTemperature:[{temperature:36.6}],"
            + "autoHRV:[{hrv:45}],autoPressure:[{pressure:30}],autoEcg:[{ecg:12}],handleTest:{'0':[{data:72}],"
            + "'4':[{data:365},{data:450},{data:30},{data:500,extData:300},{data:29,extData:45},{data:451,extData:29}]}}},"
            + "{address:'D0:11:22:33:44:55',name:'Other',manufacturerId:1234}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gets the connection events from initialize; as a HostCb it stops recording after its first
     * plain invoke.
     */
    private final Cb events = new HostCb();
    private TestModule m;

    /** Records every answer of one JS callback. */
    static class Cb implements UniJSCallback {
        /**
         * Raw answers, kept in arrival order.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        JSONObject json(int i) {
            // Throws ClassCastException when answer i is not a JSONObject, for example a plain
            // string.
            return (JSONObject) got.get(i);
        }

        /** Each answer's code, else its address, else the answer itself. */
        List<Object> codes() {
            List<Object> out = new ArrayList<>();
            for (Object o : got) {
                JSONObject j = o instanceof JSONObject ? (JSONObject) o : null;
                // A JSONObject without code gives its address, or null if it has neither; a scan
                // answer for the first watch gives its MAC, and a plain string gives itself.
                out.add(j == null ? o : j.containsKey("code") ? j.get("code") : j.get("address"));
            }
            return out;
        }
    }

    /** Like the uni-app host: answers after the first invoke are dropped. */
    static class HostCb extends Cb {
        boolean released;

        @Override
        public void invoke(Object data) {
            // The first invoke is recorded and then closes the callback; invokeAndKeepAlive
            // records only while the callback is open and never closes it.
            if (!released) got.add(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) got.add(data);
        }
    }

    static JSONObject obj(String json) {
        return JSON.parseObject(json);
    }

    static void pass(long ms) {
        // Moves the main looper clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        Watches.load(WATCH);
        Radio.phone(app);
        m = new TestModule();
        m.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Every test starts with events holding the initialization answer.
        m.initialize(events);
    }

    private void connect() {
        m.connect(obj("{macAddress:'" + MAC + "'}"), new Cb());
        // The connection events the tests expect appear within these 1000 ms.
        pass(1000);
    }

    @Test
    public void initializeReportsConnectionEvents() {
        // No watch has this address; within 6000 ms it must produce onConnectionFail before the
        // real connect follows.
        m.connect(obj("{macAddress:'AA:00:00:00:00:01'}"), new Cb());
        pass(6000);
        connect();
        assertEquals(Arrays.asList("Initialization successful", "onConnectionFail", "onConnectionSuccess",
                "discoveredServices", "pairing", "paired"), events.codes());
    }

    @Test
    public void scanDeviceReportsWatchesWithTheManufacturerThenFinishes() {
        Cb c = new Cb();
        m.scanDevice(c);
        Radio.deliver();
        // 15000 ms lets the scan end, so the last answer is scanFinished; the second watch, with
        // another manufacturer id, is never reported.
        pass(15000);
        assertEquals(Arrays.asList(MAC, "scanFinished"), c.codes());
    }

    @Test
    public void scanDeviceRefusesWithoutPermissionLocationOrBluetooth() {
        Cb c = new Cb();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Breaks one condition at a time: scan permission denied, then location off, then
        // Bluetooth off, and finally all restored so that the watch is found.
        m.scanDevice(c);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Radio.location(false);
        m.scanDevice(c);
        Radio.location(true);
        Radio.bluetooth(false);
        m.scanDevice(c);
        Radio.bluetooth(true);
        m.scanDevice(c);
        Radio.deliver();
        assertEquals(Arrays.asList("no_bluetooth_scan_permission", "location_disabled", "scanFailed", MAC), c.codes());
    }

    @Test
    public void connectPairsAndDisconnects() {
        Cb c = new Cb();
        // An object without macAddress is refused with a message and starts no connection.
        m.connect(obj("{}"), c);
        connect();
        m.disConnect(c);
        pass(100);
        assertEquals(Arrays.asList("macAddress 无效", "断开成功"), c.got);
        assertEquals(Arrays.asList("Initialization successful", "onConnectionSuccess", "discoveredServices",
                "pairing", "paired", "disConnection", "disConnection"), events.codes());
        assertFalse(BleApplication.getBleConnectHelper().isConnected());
    }

    @Test
    public void connectRefusesWhileConnectingOrConnected() {
        Cb c = new Cb();
        JSONObject mac = obj("{macAddress:'" + MAC + "'}");
        m.connect(mac, c);
        // The second call comes before any time passes, while the first connection is still under
        // way; the third comes after 1000 ms, once connected, so the three answers differ.
        m.connect(mac, c);
        pass(1000);
        m.connect(mac, c);
        assertEquals(Arrays.asList("正在连接...", "正在连接中...", "设备已经连接"), c.got);
    }

    @Test
    public void autoTestConfigsAreListenedAndTypesMapped() {
        connect();
        Cb c = new Cb();
        m.setListenAutoConfig(c);
        pass(100);
        // After setListenAutoConfig, each set is answered through the listener: three answers in
        // all, the last a JSON array of JSON strings.
        m.setAutoTestConfig(obj("{type:10,enabled:true,interval:15}"), c);
        pass(100);
        m.setAutoTestConfig(obj("{type:7,enabled:false}"), c);
        pass(100);
        List<String> last = new ArrayList<>();
        for (Object item : JSON.parseArray((String) c.got.get(2))) {
            JSONObject o = JSON.parseObject((String) item);
            last.add(o.get("type") + "/" + o.get("enable") + "/" + o.get("interval"));
        }
        assertEquals(3, c.got.size());
        // The last list shows type 7 disabled with 0/0/0 and type 10 enabled with interval 15,
        // reported under type 143.
        assertEquals(Arrays.asList("0/0/0", "143/1/15"), last);
    }

    @Test
    public void lastDataGivesAllValuesOrTheShoesThree() {
        connect();
        Cb c = new Cb();
        m.getDeviceLastData("watch", c);
        // The second call passes shose, and its answer must hold only three keys, while watch
        // gives all 14 values.
        m.getDeviceLastData("shose", c);
        pass(100);
        assertEquals(72, c.json(0).getIntValue("heartRate"));
        assertEquals(14, c.json(0).size());
        assertEquals(Set.of("step", "totalcalorie", "totalDistance"), c.json(1).keySet());
        assertEquals(5234, c.json(1).getIntValue("step"));
    }

    @Test
    public void stepSleepAndSportSyncAnswerTheWatchRecords() {
        Cb c = new Cb();
        // Called before connect, so the first answer is the not-connected message.
        m.syncSleepData(c);
        connect();
        m.syncTotalStepData(c);
        m.syncSegmentStepData(c);
        m.syncSleepData(c);
        // With a HostCb, two recorded sport records mean that at least the first was sent through
        // invokeAndKeepAlive.
        Cb sport = new HostCb();
        m.syncSportData(sport);
        pass(100);
        assertEquals("设备未连接", c.got.get(0));
        assertEquals(6000, ((JSONArray) c.got.get(1)).getJSONObject(1).getIntValue("step"));
        assertEquals(300, ((JSONArray) c.got.get(2)).getJSONObject(0).getIntValue("step"));
        JSONObject night = ((JSONArray) c.got.get(3)).getJSONObject(0);
        assertEquals(420, night.getIntValue("totalTimes"));
        assertEquals(2, night.getJSONArray("sleepDetailList").getJSONObject(1).getIntValue("sleepType"));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(sport.json(0).get("type"), sport.json(1).get("type")));
    }

    @Test
    public void automaticMeasurementSyncsAnswerEachKind() throws Exception {
        connect();
        Cb c = new Cb();
        String[] kinds = {"AutoHeart", "AutoBloodOxygen", "AutoBloodPressure", "BodyTemperature", "AutoHRV",
                "AutoPressure", "AutoEcg"};
        // The methods are found by name, so each kind needs a public syncXData method that takes
        // only a callback; their answers are expected in call order.
        for (String kind : kinds) TestModule.class.getMethod("sync" + kind + "Data", UniJSCallback.class).invoke(m, c);
        pass(100);
        // Answer keys differ from the record keys: bloodOxygen is read as bloodoxygen, and
        // highBloodPressure as bloodHighPressure.
        String[] keys = {"heartRate", "bloodoxygen", "bloodHighPressure", "bodyTemperature", "hrv", "pressure", "ecg"};
        List<String> values = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) values.add(((JSONArray) c.got.get(i)).getJSONObject(0).getString(keys[i]));
        assertEquals(Arrays.asList("71", "97", "121", "36.6", "45", "30", "12"), values);
    }

    @Test
    public void firmwareUploadTypeIsSentDefaultingToTwo() {
        connect();
        // A null argument still sends 2 as the upload type.
        m.notifyFirmwareUploadData(null, new Cb());
        assertEquals(2, Watches.find(MAC).kept.getIntValue("firmwareUploadType"));
    }

    @Test
    public void batteryIsListenedReadAndCancelled() {
        connect();
        Cb listen = new Cb();
        Cb get = new Cb();
        m.listenBatteryLevel(listen);
        // 1100 ms brings the first report, 86; getBatteryLevel then gets 85 from the reports list,
        // and after the cancel the listener gets 85 but never 84.
        pass(1100);
        m.getBatteryLevel(get);
        m.cancellistenBatteryLevel(new Cb());
        pass(3000);
        assertEquals(Arrays.asList(86, 85), listen.got);
        assertEquals(Arrays.asList(85), get.got);
    }

    @Test
    public void manualMeasurementReportsTemperaturesInTheirRanges() {
        connect();
        Cb results = new Cb();
        Cb c = new Cb();
        m.onDeviceMeasureResult(results);
        // The six type 4 samples must map in order to the expected temperatures, and the stop must
        // leave handleTest disabled on the watch.
        m.startDeviceMeasure(obj("{type:4}"), c);
        pass(24000);
        m.stopDeviceMeasure(null, c);
        pass(10000);
        List<Object> temps = new ArrayList<>();
        for (int i = 0; i < results.got.size(); i++) temps.add(results.json(i).get("ambientTemperature"));
        assertEquals(Arrays.asList(36.5, 45.0, 30.0, 30.0, 45.0, null), temps);
        assertEquals(Arrays.asList(4, 4), Arrays.asList(c.json(0).get("type"), c.json(1).get("type")));
        assertEquals(0, Watches.find(MAC).kept.getJSONObject("handleTest").getIntValue("enable"));
    }

    @Test
    public void measureTypeIsClampedOrTakenFromTheRunningMeasurement() {
        connect();
        Cb c = new Cb();
        // Expected types trace the rule: -3 becomes 0, a null start reuses the running type 0, 5
        // is kept, and the two stops report 5, then 0.
        m.startDeviceMeasure(obj("{type:-3}"), c);
        m.startDeviceMeasure(null, c);
        m.startDeviceMeasure(obj("{type:5}"), c);
        m.stopDeviceMeasure(obj("{}"), c);
        m.stopDeviceMeasure(null, c);
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < c.got.size(); i++) types.add(c.json(i).get("type"));
        assertEquals(Arrays.asList(0, 0, 5, 5, 0), types);
    }

    @Test
    public void measurementPollStopsOnDisconnect() {
        connect();
        Cb results = new Cb();
        m.onDeviceMeasureResult(results);
        // Results arrive while the poll runs; after the disconnect and a new connect, 20000 ms
        // bring no more, so exactly two came in the 3500 ms before.
        m.startDeviceMeasure(obj("{type:0}"), new Cb());
        pass(3500);
        BleApplication.getBleConnectHelper().disConnection();
        pass(100);
        connect();
        pass(20000);
        assertEquals(2, results.got.size());
    }

    @Test
    public void formatWipesRecordsAndRebootEndsTheLink() {
        connect();
        Cb c = new Cb();
        // After the format, the auto heart sync answers an empty array, and the reboot ends the
        // link, shown by the last disConnection event.
        m.systemFormat(null, c);
        m.syncAutoHeartData(c);
        m.systemReboot(null, c);
        pass(1000);
        assertEquals(Arrays.asList("系统格式化命令已发送", "系统重启命令已发送", new JSONArray()), c.got);
        assertEquals("disConnection", events.codes().get(events.got.size() - 1));
    }

    @Test
    public void temperatureAndHourSystemsAndTimeAreSent() {
        connect();
        Cb c = new Cb();
        // The device time sent must be no earlier than this moment.
        long before = System.currentTimeMillis();
        m.setTemperatureSystem(obj("{system:1}"), c);
        m.setHourSystem(obj("{system:12}"), c);
        // These three answer without pass, so their text must already be in c when it is checked.
        m.syncDeviceTime(c);
        JSONObject kept = Watches.find(MAC).kept;
        assertEquals(Arrays.asList(1, 12), Arrays.asList(kept.get("temperatureSystem"), kept.get("hourSystem")));
        assertTrue(kept.getLongValue("deviceTime") >= before);
        assertEquals(Arrays.asList("温度制式设置成功: 1", "时间制式设置成功: 12", "时间同步已发送"), c.got);
    }

    @Test
    public void softwareVersionComesFromTheWatch() {
        connect();
        Cb c = new Cb();
        // The answer is the softwareVersion of the watch record, V1.0.7.
        m.getDeviceSoftwareVersion(c);
        pass(100);
        assertEquals(Arrays.asList("V1.0.7"), c.got);
    }
}
