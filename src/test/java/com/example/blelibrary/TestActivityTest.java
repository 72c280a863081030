/*
 * Checks the native screen path against a simulated watch. A blank page starts TestActivity with a
 * name, an address and a firmware path, and the built screen must first show those extras as a
 * toast. A connect click and 300 ms must leave the shared connect helper connected. A
 * firmwareUpgrade click and 7000 ms must leave the watch holding exactly the bytes of
 * example/firmware.bin, with the expected yy log lines. Finally the back button must finish the
 * screen.
 */
package com.example.blelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.vanzoo.ble.BleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.Radio;
import standin.Watches;
import uni.dcloud.io.uniplugin_module.R;

/** The native screen opens, connects, upgrades the firmware through DfuUtil and goes back. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void opensConnectsUpgradesAndGoesBack() throws Exception {
        Radio.phone(RuntimeEnvironment.getApplication());
        Watches.load(TestModuleDfuTest.WATCH);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TestActivity.startActivity(page, "HXZ-WATCH", "C0:11:22:33:44:55", "example/firmware.bin");
        TestActivity screen = Robolectric.buildActivity(TestActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // The toast joins label and value pairs with no separator between a value and the next
        // label, so the expected text reads as one run.
        assertEquals("deviceName= HXZ-WATCHmacAddress= C0:11:22:33:44:55path=example/firmware.bin",
                ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.connect).performClick();
        Radio.pass(300);
        assertTrue(BleApplication.getBleConnectHelper().isConnected());

        // switch to boot, 5 s, boot scan for C0:11:22:33:44:56, DFU
        screen.findViewById(R.id.firmwareUpgrade).performClick();
        // 7000 ms leaves room for the 5 s switch named above plus the boot scan and the transfer.
        Radio.pass(7000);
        assertArrayEquals(Files.readAllBytes(Paths.get("example/firmware.bin")),
                Watches.find("C0:11:22:33:44:55").firmware);
        List<String> yy = ShadowLog.getLogsForTag("yy").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(yy.contains("onDfuProgress")); // the screen's own callback; DfuUtil logs "onDfuProgress progress=N"
        assertEquals(2, Collections.frequency(yy, "onDfuComplete")); // DfuUtil's and the screen's

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
