/*
 * Feeds YBlueDevice raw reply packets and records the requests it sends, with no radio involved.
 * handleData takes 0x07 replies, whose second byte picks the layout, and passes an info to its
 * callback only on the 0x01 layout. getLastData writes its request packets through the send
 * function it is given.
 */
package com.ln.hardware.blue.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ln.hardware.blue.i.ILnBlueMotionInfo;
import com.ln.hardware.blue.i.LnBlueMotionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** YBlueDevice's packets: the 0x07 replies it parses and the requests it sends. */
@RunWith(RobolectricTestRunner.class)
public class YBlueDeviceTest {

    /**
     * Takes ints so that literals such as 0xFF can be written; each one is truncated to a byte.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void handle0x07ReadsBothLayoutsBigEndianAndEmitsOnlyOnThe0x01Reply() {
        YBlueDevice device = new YBlueDevice();
        List<ILnBlueMotionInfo> got = new ArrayList<>();
        Function1<ILnBlueMotionInfo, Unit> collect = info -> {
            got.add(info);
            return Unit.INSTANCE;
        };
        // 0x00: forehandStrikeSpeed in bytes 6-8, headSpeed in bytes 12-14.
        device.handleData(bytes(7, 0, 9, 9, 9, 9, 0x00, 0x01, 0x2C, 9, 9, 9, 0x12, 0x34, 0x56), collect);
        // A packet that does not start with 7 is ignored.
        device.handleData(bytes(5, 0, 1, 2), collect);
        assertTrue(got.isEmpty());
        // 0x01: hitCount in bytes 6-8, backhandStrikeSpeed in bytes 9-10.
        device.handleData(bytes(7, 1, 9, 9, 9, 9, 0x00, 0x00, 0xFF, 0x01, 0x00), collect);
        assertEquals(1, got.size());
        LnBlueMotionInfo info = (LnBlueMotionInfo) got.get(0);
        assertEquals(List.of(300, 0x123456, 255, 256), List.of(info.getForehandStrikeSpeed(), info.getHeadSpeed(),
                info.getHitCount(), info.getBackhandStrikeSpeed()));
    }

    @Test
    public void getLastDataSendsTheDateWithTheYearsLastTwoDigitsThen0x07_0x00() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        YBlueDevice device = new YBlueDevice();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, k) -> device.getLastData(b -> { sent.add(b); return Unit.INSTANCE; }, k));
        Calendar now = Calendar.getInstance();
        assertEquals(2, sent.size());
        byte[] date = sent.get(0);
        assertEquals(8, date.length);
        // Calendar months count from 0, hence the +1; bytes 4 to 6 are not checked.
        assertArrayEquals(bytes(1, now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), new byte[] {date[0], date[1], date[2], date[3]});
        assertEquals(0, date[7]);
        assertArrayEquals(bytes(7, 0), sent.get(1));
    }
}
