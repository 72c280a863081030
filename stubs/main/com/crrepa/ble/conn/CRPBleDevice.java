// Stand-in for the CRP watch SDK's device (com.crrepa.ble.conn.CRPBleDevice): one watch by address, and its connection.
package com.crrepa.ble.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class CRPBleDevice {
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private CRPBleConnection connection;

    public CRPBleDevice(BluetoothAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    /** Starts connecting; the state events follow on the connection's listener. */
    public CRPBleConnection connect() {
        if (connection != null) connection.close();
        connection = new CRPBleConnection(device.getAddress(), adapter.isEnabled());
        return connection;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }
}
