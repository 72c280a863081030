/*
 * Drives BlueUtil and BleScanHelper against the devices described in WATCH, which Watches loads,
 * while Radio supplies the phone's adapter and moves time forward. Each test records listener
 * callbacks into events, found and data, then advances Radio so scan results, connection changes
 * and replies arrive before it asserts. Every BlueUtil is built through library(), because
 * BlueHelper must end up with the connection helper that Hardware.init makes, so the two inits run
 * in that order.
 */
package com.ln.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanFilter;
import android.os.Looper;
import android.widget.TextView;

import com.ln.hardware.bean.BleDevice;
import com.ln.hardware.blue.BlueUtil;
import com.ln.hardware.blue.device.BlueDevice;
import com.ln.hardware.blue.device.CBlueDevice;
import com.ln.hardware.blue.device.YBlueDevice;
import com.ln.hardware.blue.i.BlueListener;
import com.ln.hardware.blue.i.ILnBlueMotionInfo;
import com.ln.hardware.blue.i.LnBlueMotionInfo;
import com.ln.hardware.helper.BleScanHelper;
import com.ln.hardware.helper.BlueHelper;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.helper.BleConnectHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import standin.Radio;
import standin.Watches;

/** The library's init, scan, connection and data through BlueUtil, as a library user calls it, on the stand-in radio. */
@RunWith(RobolectricTestRunner.class)
public class BlueUtilTest {
    /**
     * The watch entry that carries step data; the connection and getLastData tests use it with
     * CBlueDevice.
     */
    static final String C = "C0:11:22:33:44:55";
    /**
     * The racket entry; YBlueDevice's filter and protocol are tested against it.
     */
    static final String Y = "E0:11:22:33:44:01";
    /**
     * Three advertisers: the C watch, the Y racket and a third with neither kind of data, which
     * only the name filter in the scan helper test lets through. Their rssi values reappear on the
     * scanned BleDevice, as the scan test checks for -70.
     */
    static final String WATCH = """
            {"devices":[
             {"address":"C0:11:22:33:44:55","name":"HXZ-WATCH","rssi":-52,"manufacturerId":22600,
              "manufacturerData":"0102","vanzoo":{"lastData":{"step":4200,"totalCalorie":180,"distance":3100}}},
             {"address":"E0:11:22:33:44:01","name":"Y-RACKET","rssi":-70,"manufacturerId":2104,
              "racket":{"forehandStrikeSpeed":128,"headSpeed":96,"hitCount":300,"backhandStrikeSpeed":75}},
             {"address":"F0:11:22:33:44:02","name":"OTHER","rssi":-80,"manufacturerId":76}]}""";

    private Application app;
    /**
     * Callbacks in arrival order, so tests can assert a sequence, such as a scan entry before
     * "finish".
     */
    private final List<String> events = new ArrayList<>();
    private final List<BleDevice> found = new ArrayList<>();
    private final List<ILnBlueMotionInfo> data = new ArrayList<>();

    private final BlueListener listener = new BlueListener() {
        @Override
        public void onScanning(BleDevice device) {
            found.add(device);
            events.add("scan " + device.getDevice().getAddress());
        }

        @Override
        public void onFinishScan() {
            events.add("finish");
        }

        @Override
        public void onConnection(boolean result) {
            events.add("connection " + result);
        }

        @Override
        public void onReceivedData(ILnBlueMotionInfo info) {
            data.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Watches.load(WATCH);
        Radio.phone(app);
    }

    /**
     * Hardware.init runs first because it replaces the BleConnectHelper held by BleApplication,
     * and the first test checks that BlueHelper then holds that same object. Each call makes a new
     * helper, so every BlueUtil in a test starts on a fresh connection helper.
     */
    private BlueUtil library(BlueDevice device) {
        Hardware.INSTANCE.init(app);
        BlueHelper.Companion.init(app);
        return new BlueUtil(app, listener, device);
    }

    @Test
    @Config(application = Application.class)
    public void hardwareInitMakesTheHelperThatBlueHelperTakes() {
        BleConnectHelper before = BleApplication.getBleConnectHelper();
        library(new CBlueDevice());
        assertNotNull(BleApplication.getBleConnectHelper());
        assertNotSame(before, BleApplication.getBleConnectHelper());
        assertSame(BleApplication.getBleConnectHelper(), BlueHelper.Companion.getBlueConnectHelper());
    }

    @Test
    public void scanReportsTheFilteredDeviceThenFinishesAfterTheTimeInMs() throws Exception {
        BlueUtil util = library(new YBlueDevice());
        util.addFilter(new YBlueDevice());
        // The scan lasts 2000 ms. At 1500 ms the Y result is in but finish is not. At 2100 ms
        // finish has come and no scan is left active, so startScanBle stops the scan itself when
        // the time is up.
        util.startScanBle(2000);
        Radio.pass(1500);
        assertEquals(List.of("scan " + Y), events);
        // The reported BleDevice carries the advertiser's rssi, the raw advertisement bytes as
        // Watches builds them, and a parsed scan record that gives the name.
        BleDevice d = found.get(0);
        assertEquals(-70, d.getRssi());
        assertTrue(d.isConnectable());
        assertArrayEquals(Watches.find(Y).advertisement(), d.getScanRecordBytes());
        assertEquals("Y-RACKET", d.getScanRecord().getDeviceName());
        Radio.pass(600);
        assertEquals(List.of("scan " + Y, "finish"), events);
        assertTrue(shadowOf(Radio.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void bleScanHelperDeliversOnlyWhatItsFiltersMatch() throws Exception {
        BleScanHelper helper = new BleScanHelper(app);
        helper.setOnScanListener(new BleScanHelper.OnScanListener() {
            @Override
            public void onNext(BleDevice device) {
                listener.onScanning(device);
            }

            @Override
            public void onFinish() {
                listener.onFinishScan();
            }
        });
        // These are two filters of different kinds: the manufacturer one matches only C and the
        // name one matches only the third device. Y matches neither, so a device passes when any
        // one filter matches it. Results come in the watch file's order.
        helper.addFilterManufacturer(22600);
        helper.addFilter(new ScanFilter.Builder().setDeviceName("OTHER").build());
        helper.startScanBle(500);
        Radio.pass(600);
        assertEquals(List.of("scan " + C, "scan F0:11:22:33:44:02", "finish"), events);
        // Bluetooth off: nothing to scan with, the scan ends at once.
        events.clear();
        Radio.bluetooth(false);
        helper.startScanBle(500);
        assertEquals(List.of("finish"), events);
    }

    @Test
    public void connectAndDisconnectCAndY_aCNotInRangeFails() throws Exception {
        BlueUtil c = library(new CBlueDevice());
        // C connects within 300 ms and reports true. disConnection needs another 300 ms to report
        // false, and it also shows the disconnect toast.
        c.connect(C);
        Radio.pass(300);
        assertEquals(List.of("connection true"), events);
        c.disConnection();
        Radio.pass(300);
        assertFalse(BlueHelper.Companion.getBlueConnectHelper().isConnected());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("断开连接", message.getText().toString());
        assertEquals(List.of("connection true", "connection false"), events);

        events.clear();
        BlueUtil y = library(new YBlueDevice());
        y.connect(Y);
        Radio.pass(300);
        assertEquals(List.of("connection true"), events);
        // Connecting Y turns on notifications, which the racket records as notifying.
        assertTrue(Watches.find(Y).kept.getBooleanValue("notifying"));
        // The gatt is read before disConnection so it can be checked afterwards. Y reports false
        // at once, with no time passing, and closes that gatt.
        BluetoothGatt gatt = ReflectionHelpers.getField(y, "bluetoothGatt");
        y.disConnection();
        assertEquals(List.of("connection true", "connection false"), events);
        assertTrue(shadowOf(gatt).isClosed());

        events.clear();
        // No advertiser has this address, so the attempt only ends by timing out, within 6 s of
        // main-looper time, with a single false.
        library(new CBlueDevice()).connect("C0:11:22:33:44:99");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("connection false"), events);
    }

    @Test
    public void getLastDataForCAndY() throws Exception {
        BlueUtil c = library(new CBlueDevice());
        c.connect(C);
        Radio.pass(300);
        // getLastData is a suspend function, so runBlocking supplies its continuation k. It
        // returns once the requests are sent, and the replies only reach onReceivedData after
        // Radio.pass.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, k) -> c.getLastData(k));
        Radio.pass(300);
        // C fills step, calorie and distance from the watch's lastData; time and hit count stay 0.
        LnBlueMotionInfo cInfo = (LnBlueMotionInfo) data.get(0);
        assertEquals(List.of(4200, 180, 3100, 0, 0), List.of(cInfo.getStep(), cInfo.getCalorie(),
                cInfo.getDistance(), cInfo.getTime(), cInfo.getHitCount()));

        data.clear();
        BlueUtil y = library(new YBlueDevice());
        y.connect(Y);
        Radio.pass(300);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, k) -> y.getLastData(k));
        Radio.pass(300);
        // Y gets several replies but emits only one info, holding the four racket values. Its date
        // request left the current year in the racket's clock.
        assertEquals(1, data.size());
        LnBlueMotionInfo yInfo = (LnBlueMotionInfo) data.get(0);
        assertEquals(List.of(128, 96, 300, 75), List.of(yInfo.getForehandStrikeSpeed(), yInfo.getHeadSpeed(),
                yInfo.getHitCount(), yInfo.getBackhandStrikeSpeed()));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR),
                Watches.find(Y).kept.getJSONObject("clock").getIntValue("year"));
    }
}
