// Stand-in for the vanzoo watch SDK's BleConnectionListener (com.vanzoo.ble.remote): the connection events.
package com.vanzoo.ble.remote;

public interface BleConnectionListener {
    void onConnectionSuccess();

    void onConnectionFail();

    void disConnection();

    void discoveredServices();
}
