/*
 * Exercises DfuUtil's firmware update: how it works out the boot-mode address, and how a DFU run
 * to the boot device reports start, progress, completion and errors through the
 * DfuProgressCallback set in setUp. A run goes through only while the watch's inBoot flag is set,
 * so tests flip that flag to make a run succeed or fail. Private state such as mBootMacAddress and
 * mSelectFile is read and written by reflection, so one step can be tested at a time.
 */
package com.ln.hardware.blue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.goodix.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.ln.hardware.bean.BleDevice;
import com.ln.hardware.blue.i.BlueListener;
import com.ln.hardware.blue.i.ILnBlueMotionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.Radio;
import standin.Watch;
import standin.Watches;

@RunWith(RobolectricTestRunner.class)
public class DfuUtilTest {
    /**
     * One watch with a boot name and a separate boot address one above its normal last octet,
     * which matches the rule tested below.
     */
    private static final String WATCH = "{\"devices\":[{\"address\":\"C0:11:22:33:44:55\",\"name\":\"HXZ-WATCH\",\"rssi\":-50,"
            + "\"bootName\":\"HXZ_BOOT\",\"bootAddress\":\"C0:11:22:33:44:56\"}]}";
    /**
     * DFU callbacks in order; the BlueListener given to init ignores everything.
     */
    private final List<String> events = new ArrayList<>();
    private final DfuUtil dfu = new DfuUtil();

    @Before
    public void setUp() throws Exception {
        Radio.phone(RuntimeEnvironment.getApplication());
        Watches.load(WATCH);
        dfu.init(Robolectric.buildActivity(Activity.class).setup().get(), new BlueListener() {
            public void onScanning(BleDevice device) {}
            public void onConnection(boolean result) {}
            public void onReceivedData(ILnBlueMotionInfo data) {}
            public void onFinishScan() {}
        }, new DfuProgressCallback() {
            public void onDfuStart() { events.add("start"); }
            public void onDfuProgress(int progress) { events.add("progress " + progress); }
            public void onDfuComplete() { events.add("complete"); }
            public void onDfuError(String msg, Error error) { events.add("error"); }
        });
    }

    @Test
    public void bootAddressIsTheLastOctetPlusOneUnlessAlreadyNamedBoot() {
        // Only the last octet is raised: 3F gives 40, and FF wraps to 00 with no carry into EE.
        // Names ending in _BOOT, as both of these do, keep the address unchanged.
        assertEquals("AA:BB:CC:DD:EE:40", bootAddress("HXZ-WATCH", "AA:BB:CC:DD:EE:3F"));
        assertEquals("AA:BB:CC:DD:EE:00", bootAddress("HXZ-WATCH", "AA:BB:CC:DD:EE:FF"));
        assertEquals("AA:BB:CC:DD:EE:FF", bootAddress("RING_BOOT", "AA:BB:CC:DD:EE:FF"));
        assertEquals("AA:BB:CC:DD:EE:3F", bootAddress("HXZ_BOOT", "AA:BB:CC:DD:EE:3F"));
        // The BluetoothDevice overload, given a device with no name, follows the same +1 rule.
        dfu.firmwareUpgrade(Radio.adapter().getRemoteDevice("AA:BB:CC:DD:EE:3F"), "example/firmware.bin"); // no name
        assertEquals("AA:BB:CC:DD:EE:40", ReflectionHelpers.getField(dfu, "mBootMacAddress"));
    }

    /** Not connected: firmwareUpgrade only works the boot address out (and toasts). */
    private String bootAddress(String name, String mac) {
        // With no connection the call stops after setting mBootMacAddress, so the field holds only
        // this call's result.
        dfu.firmwareUpgrade(name, mac, "example/firmware.bin");
        return ReflectionHelpers.getField(dfu, "mBootMacAddress");
    }

    @Test
    public void aMissingFileIsReportedAndTheNextUpdateStillStarts() throws Exception {
        // With inBoot set, the boot address answers at once, so startDfu can run without the
        // switch. A missing file fails right away with one error. The second run completing shows
        // that the failure left nothing that blocks a new start.
        Watches.find("C0:11:22:33:44:55").inBoot = true;
        BluetoothDevice boot = Radio.adapter().getRemoteDevice("C0:11:22:33:44:56");
        ReflectionHelpers.setField(dfu, "mSelectFile", "example/none.bin");
        dfu.startDfu$uniplugin_module(boot);
        assertEquals(List.of("error"), events);
        ReflectionHelpers.setField(dfu, "mSelectFile", "example/firmware.bin");
        dfu.startDfu$uniplugin_module(boot);
        Radio.pass(1000);
        assertEquals("complete", events.get(events.size() - 1));
    }

    @Test
    public void aDfuErrorReachesTheCallbackAndIsRetriedFiveSecondsLater() throws Exception {
        dfu.connect("C0:11:22:33:44:55");
        Radio.pass(300);
        dfu.firmwareUpgrade("HXZ-WATCH", "C0:11:22:33:44:55", "example/firmware.bin");
        ShadowBluetoothLeScanner scanner = shadowOf(Radio.adapter().getBluetoothLeScanner());
        // Polls until the boot scan starts: up to 100 rounds, each idling the main looper 100 ms
        // and sleeping 100 ms of real time.
        for (int i = 0; i < 100 && scanner.getActiveScans().isEmpty(); i++) { // switch to boot, then 5 s
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(100);
        }
        Watch watch = Watches.find("C0:11:22:33:44:56");
        Radio.deliver(); // the boot scan finds the boot device and the DFU begins,
        watch.inBoot = false; // but the device drops out of boot before the first packet
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        // The error is the only event so far; no start or progress was reported before it.
        assertEquals(List.of("error"), events);

        watch.inBoot = true;
        // With boot restored, the retry due 5 s after the error runs to completion within 6.5 s
        // and passes progress 100 on the way.
        Radio.pass(6500);
        assertEquals("complete", events.get(events.size() - 1));
        assertTrue(events.contains("progress 100"));
    }
}
