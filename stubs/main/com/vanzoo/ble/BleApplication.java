// Stand-in for the vanzoo watch SDK's BleApplication (com.vanzoo.ble.BleApplication): one connect helper per application.
package com.vanzoo.ble;

import android.app.Application;

import com.vanzoo.ble.helper.BleConnectHelper;

public final class BleApplication {
    private static Application application;
    private static BleConnectHelper bleConnectHelper;
    private static boolean debugEnable;

    private BleApplication() {
    }

    /** Makes the application's helper; a second call for the same application keeps it. */
    public static void init(Application app) {
        if (app != application) {
            application = app;
            bleConnectHelper = new BleConnectHelper(app);
        }
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    /** The helper, or null before init. */
    public static BleConnectHelper getBleConnectHelper() {
        return bleConnectHelper;
    }
}
