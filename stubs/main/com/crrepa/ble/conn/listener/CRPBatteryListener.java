// Stand-in for the CRP watch SDK's battery listener (com.crrepa.ble.conn.listener).
package com.crrepa.ble.conn.listener;

public interface CRPBatteryListener {
    /** The raw battery value, as the watch reports it. */
    void onBattery(int battery);

    /** The raw battery value and the battery voltage in mV. */
    void onRealTimeBattery(int battery, int voltage);
}
