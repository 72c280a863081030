// Stand-in for the vanzoo watch SDK's SystemCmd (com.vanzoo.ble.bean.SystemCmd): the system command codes.
package com.vanzoo.ble.bean;

public final class SystemCmd {
    public static final SystemCmd INSTANCE = new SystemCmd();

    /** Wipes the records the watch holds. */
    private final int SYSTEM_FORMAT = 1;
    /** Restarts the watch, which ends the connection. */
    private final int SYSTEM_BOOT = 2;

    private SystemCmd() {
    }

    public int getSYSTEM_FORMAT() {
        return SYSTEM_FORMAT;
    }

    public int getSYSTEM_BOOT() {
        return SYSTEM_BOOT;
    }
}
