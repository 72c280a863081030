/*
 * Checks the permission test and hex formatting of BluetoothUtils, called directly on its Kotlin
 * object.
 */
package com.ln.hardware.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Radio;

/** BluetoothUtils. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Test
    public void hasPermissionsIsFalseOnceOneIsDenied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Radio.phone(app);
        String[] wanted = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // Radio.phone grants both permissions, and one denial is enough to make the result false.
        assertTrue(BluetoothUtils.INSTANCE.hasPermissions(app, wanted));
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(BluetoothUtils.INSTANCE.hasPermissions(app, wanted));
    }

    @Test
    public void bytesToHexStringMasksTheSignAndPutsTheSeparatorAfterEachByte() {
        // Null input and empty input both give null rather than an empty string.
        assertNull(BluetoothUtils.INSTANCE.bytesToHexString(null, ""));
        assertNull(BluetoothUtils.INSTANCE.bytesToHexString(new byte[0], ""));
        // Each byte becomes two lowercase digits, with -1 masked to ff. The separator follows
        // every byte, the last one too.
        assertEquals("010aff", BluetoothUtils.INSTANCE.bytesToHexString(new byte[] {1, 10, -1}, ""));
        assertEquals("01:ff:", BluetoothUtils.INSTANCE.bytesToHexString(new byte[] {1, -1}, ":"));
    }
}
