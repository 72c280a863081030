/*
 * Tests the firmware update through TestModule against one simulated watch whose boot loader has
 * its own name and address. Each test loads WATCH fresh and gives the module a blank Activity. The
 * into helper records every answer as text, so the order of answers can be compared. The main test
 * connects, switches the watch to boot, runs startDfuUpdate on the boot address and checks both
 * the event types and the firmware the watch ends with. The other tests cover bad input and a boot
 * device that disappears.
 */
package com.example.blelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.Radio;
import standin.Watch;
import standin.Watches;

/** Firmware update: switchToBootAndScan, then startDfuUpdate through the boot scan to EasyDfu2. */
@RunWith(RobolectricTestRunner.class)
public class TestModuleDfuTest {
    /**
     * The boot address differs from the normal one only in its last byte; startDfuUpdate is given
     * the boot address, while the firmware is read back by the normal address.
     */
    static final String WATCH = "{\"devices\":[{\"address\":\"C0:11:22:33:44:55\",\"name\":\"HXZ-WATCH\",\"rssi\":-50,"
            + "\"manufacturerId\":22600,\"manufacturerData\":\"0102\",\"bootName\":\"HXZ_BOOT\",\"bootAddress\":\"C0:11:22:33:44:56\"}]}";
    private TestModule module;

    @Before
    public void setUp() throws Exception {
        Radio.phone(RuntimeEnvironment.getApplication());
        Watches.load(WATCH);
        module = new TestModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Both invoke paths append, so unlike the host nothing is dropped after the first answer.
     */
    private static UniJSCallback into(List<String> lines) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                lines.add(String.valueOf(data));
            }

            public void invokeAndKeepAlive(Object data) {
                lines.add(String.valueOf(data));
            }
        };
    }

    @Test
    public void dfuSendsTheFileToTheBootDevice() throws Exception {
        List<String> boot = new ArrayList<>(), dfu = new ArrayList<>();
        module.initialize(into(new ArrayList<>()));
        module.connect(JSON.parseObject("{\"macAddress\":\"C0:11:22:33:44:55\"}"), into(new ArrayList<>()));
        Radio.pass(300);
        // The switch must answer once, with the text true, within 300 ms.
        module.switchToBootAndScan(into(boot));
        Radio.pass(300);
        assertEquals(List.of("true"), boot);

        module.startDfuUpdate(JSON.parseObject("{\"filePath\":\"example/firmware.bin\",\"device\":\"C0:11:22:33:44:56\"}"), into(dfu));
        Radio.pass(1000);
        // distinct keeps the order of first appearance, so this checks that log, start, progress
        // and complete all occur and first occur in that order.
        String types = dfu.stream().map(l -> JSON.parseObject(l).getString("type")).distinct().collect(Collectors.joining(","));
        assertEquals("log,start,progress,complete", types);
        assertTrue(dfu.contains("{\"progress\":100,\"type\":\"progress\"}"));
        Watch watch = Watches.find("C0:11:22:33:44:55");
        // After a complete update the watch is out of boot again.
        assertFalse(watch.inBoot);
        assertArrayEquals(Files.readAllBytes(Paths.get("example/firmware.bin")), watch.firmware);
    }

    @Test
    public void dfuRefusesAMissingPathAndAnUnreadableFileBeforeScanning() {
        List<String> out = new ArrayList<>();
        // A missing filePath and an unreadable file are each refused with one message, and neither
        // starts a BLE scan, as the empty active-scan list shows.
        module.startDfuUpdate(JSON.parseObject("{\"device\":\"C0:11:22:33:44:56\"}"), into(out));
        module.startDfuUpdate(JSON.parseObject("{\"filePath\":\"example/none.bin\",\"device\":\"C0:11:22:33:44:56\"}"), into(out));
        assertEquals(List.of("文件路径或设备地址为空，请检查输入参数",
                "打开固件文件流失败：文件不存在或无读取权限: example/none.bin"), out);
        assertTrue(shadowOf(Radio.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void aBootDeviceLostDuringDfuEndsWithAnErrorLine() throws Exception {
        List<String> dfu = new ArrayList<>();
        Watch watch = Watches.find("C0:11:22:33:44:55");
        watch.inBoot = true; // already in its boot loader
        module.startDfuUpdate(JSON.parseObject("{\"filePath\":\"example/firmware.bin\",\"device\":\"C0:11:22:33:44:56\"}"), into(dfu));
        Radio.deliver(); // the boot scan finds it and the DFU begins,
        watch.inBoot = false; // but it leaves boot before the first packet
        Radio.pass(300);
        // The failure must end the answers, and since it came before the first packet, start is
        // never reported.
        assertEquals("error", JSON.parseObject(dfu.get(dfu.size() - 1)).getString("type"));
        assertFalse(dfu.toString().contains("\"start\""));
    }
}
