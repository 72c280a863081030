/*
 * Drives the app's ECG, find-phone and reminder modules against the one watch described in setUp.
 * Each test loads that watch, turns the phone's radio on, connects through the watch SDK's
 * BleApplication helper, and advances the main looper so that delayed answers arrive. The test
 * then checks two things: the answers each module gave through its callback, and the settings that
 * reached the watch's kept object. Commands sent before connect() must fail with an error answer.
 */
package com.zennelin.yuanqibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ln.hardware.Hardware;
import com.vanzoo.ble.BleApplication;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Radio;
import standin.Watches;

/** EcgModule, FindDeviceModule and ReminderModule on the vanzoo watch stand-in, and Hardware.init. */
@RunWith(RobolectricTestRunner.class)
public class VanzooModulesTest {
    /**
     * Must stay equal to the address written into the watch description in setUp, because
     * connect() both connects to this address and looks the watch up by it.
     */
    static final String MAC = "C0:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the answers of one test's calls so they can be checked in order. It starts empty in
     * each test because JUnit builds a new test object per method.
     */
    private final Cb c = new Cb();

    /**
     * Records every answer in arrival order, whether it was sent once or kept alive.
     */
    static class Cb implements UniJSCallback {
        final List<Object> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        /** Each answer's msg (or the answer itself). */
        List<Object> msgs() {
            List<Object> out = new ArrayList<>();
            // A JSONObject answer contributes its msg, so {msg:'device not connected'} gives
            // 'device not connected'. Any other answer, such as the string 'ok', goes in
            // unchanged.
            for (Object o : got) out.add(o instanceof JSONObject ? ((JSONObject) o).get("msg") : o);
            return out;
        }
    }

    @Before
    public void setUp() throws Exception {
        // One watch at MAC whose ecgTest holds two batches, [12, -8] and [30].
        // ecgSamplesArriveWhileTheTestIsOn expects these as two callbacks.
        Watches.load("{devices:[{address:'" + MAC + "',vanzoo:{ecgTest:[[{ecg:12},{ecg:-8}],[{ecg:30}]]}}]}");
        // Each test starts with Bluetooth and location on and with the manifest's permissions
        // granted.
        Radio.phone(app);
    }

    private JSONObject connect() {
        // Nothing posted for later runs until the main looper is idled, so connect() lets 1000 ms
        // of looper time pass. It then returns the watch's kept settings, which the tests read
        // after each command.
        BleApplication.getBleConnectHelper().connection(MAC);
        pass(1000);
        return Watches.find(MAC).kept;
    }

    static void pass(long ms) {
        // Advances only the Robolectric main looper's clock and runs the tasks that fall due; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ecgSwitchNeedsTheConnectionAndIsSent() {
        // Sent before connect(), so the first answer must be the not-connected error, and null
        // options must not throw.
        new EcgModule().setEcgTestEnable(null, c);
        JSONObject kept = connect();
        // enable 0 switches the test off, and the watch must record 0 under ecgTestEnable.
        new EcgModule().setEcgTestEnable(JSON.parseObject("{enable:0}"), c);
        assertEquals(Arrays.asList("device not connected", "ECG 测试已关闭"), c.msgs());
        assertEquals(0, kept.get("ecgTestEnable"));
    }

    @Test
    public void ecgSamplesArriveWhileTheTestIsOn() {
        connect();
        EcgModule ecg = new EcgModule();
        // The listener answers on c, while the switch's own answer goes to a separate Cb. This way
        // c.got holds only ECG sample batches.
        ecg.listenEcgTestData(c);
        ecg.setEcgTestEnable(null, new Cb());
        // 3000 ms gives both batches time to arrive. The first batch holds [12, -8], hence data
        // size 2 and ecg -8 at index 1.
        pass(3000);
        assertEquals(2, c.got.size());
        JSONObject first = (JSONObject) c.got.get(0);
        assertEquals(Arrays.asList(true, 2, -8), Arrays.asList(first.get("success"), first.getJSONArray("data").size(),
                first.getJSONArray("data").getJSONObject(1).get("ecg")));
    }

    @Test
    public void findPhoneIsSentOnlyToAConnectedWatch() {
        new FindDeviceModule().setFindPhone(null, c);
        JSONObject kept = connect();
        new FindDeviceModule().setFindPhone(JSON.parseObject("{status:0}"), c);
        // Find-phone answers are plain strings, not JSONObjects, so c.got is compared directly:
        // 'error' before connecting, 'ok' after.
        assertEquals(Arrays.asList("error", "ok"), c.got);
        assertEquals(0, kept.get("findPhone"));
    }

    @Test
    public void sedentaryReminderKeepsDefaultsBesideTheOptions() {
        JSONObject kept = connect();
        // Only interval is given. The module fills in the rest, so startHour 9 and stepThreshold
        // 100 must sit beside 45.
        new ReminderModule().setSedentaryReminder(JSON.parseObject("{interval:45}"), c);
        JSONObject r = kept.getJSONObject("sedentaryReminder");
        assertEquals(Arrays.asList(45, 9, 100), Arrays.asList(r.get("interval"), r.get("startHour"), r.get("stepThreshold")));
        assertEquals(Arrays.asList("久坐提醒已设置"), c.msgs());
    }

    @Test
    public void drinkWaterReminderIsSent() {
        JSONObject kept = connect();
        // With only endHour 20 given, interval must come out at its default of 120.
        new ReminderModule().setDrinkWaterReminder(JSON.parseObject("{endHour:20}"), c);
        JSONObject r = kept.getJSONObject("drinkWaterReminder");
        assertEquals(Arrays.asList(20, 120), Arrays.asList(r.get("endHour"), r.get("interval")));
        assertEquals(Arrays.asList("喝水提醒已设置"), c.msgs());
    }

    @Test
    public void clockRemindersAreKeptById() {
        JSONObject kept = connect();
        ReminderModule reminders = new ReminderModule();
        // Reminder 1 turns day 7 off while day 6 keeps its default of on (1). Reminder 2 gives
        // only an id, so its hour defaults to 8.
        reminders.setClockReminder(JSON.parseObject("{id:1,hour:7,min:30,day7Enable:0}"), c);
        reminders.setClockReminder(JSON.parseObject("{id:2}"), c);
        // Kept reminders are keyed by their id as a string, so setting id 2 leaves id 1 in place.
        JSONObject one = kept.getJSONObject("clockReminders").getJSONObject("1");
        assertEquals(Arrays.asList(7, 30, 1, 0), Arrays.asList(one.get("hour"), one.get("min"), one.get("day6Enable"),
                one.get("day7Enable")));
        assertEquals(8, kept.getJSONObject("clockReminders").getJSONObject("2").get("hour"));
        assertEquals(Arrays.asList("闹钟提醒已设置", "闹钟提醒已设置"), c.msgs());
    }

    @Test
    public void notDisturbModeFailsBeforeConnectingThenIsSent() {
        ReminderModule reminders = new ReminderModule();
        // Null options before connecting get the not-connected error. The same call after
        // connecting writes the default window, 22 to 7.
        reminders.setNotDisturbMode(null, c);
        JSONObject kept = connect();
        reminders.setNotDisturbMode(null, c);
        JSONObject r = kept.getJSONObject("notDisturb");
        assertEquals(Arrays.asList(22, 7), Arrays.asList(r.get("startHour"), r.get("endHour")));
        assertEquals(Arrays.asList("device not connected", "免打扰已设置"), c.msgs());
    }

    @Test
    public void remindersNeedNoCallback() {
        JSONObject kept = connect();
        ReminderModule reminders = new ReminderModule();
        // With both options and callback null, every setter must still write its settings and must
        // not throw on the missing callback.
        reminders.setSedentaryReminder(null, null);
        reminders.setDrinkWaterReminder(null, null);
        reminders.setClockReminder(null, null);
        reminders.setNotDisturbMode(null, null);
        assertTrue(kept.keySet().containsAll(Arrays.asList("sedentaryReminder", "drinkWaterReminder", "clockReminders",
                "notDisturb")));
    }

    @Test
    public void hardwareInitReadiesTheWatchSdk() {
        // init runs before connect(), and the helper must then report connected once the watch
        // answers.
        Hardware.INSTANCE.init(app);
        connect();
        assertTrue(BleApplication.getBleConnectHelper().isConnected());
    }
}
