// Stand-in for the vanzoo watch SDK's BleCallBack (com.vanzoo.ble.remote.BleCallBack): one answer of the watch.
package com.vanzoo.ble.remote;

public interface BleCallBack<T> {
    void result(T data);
}
