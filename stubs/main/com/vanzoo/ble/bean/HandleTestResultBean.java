// Stand-in for the vanzoo watch SDK's HandleTestResultBean (com.vanzoo.ble.bean.HandleTestResultBean): the result of a manual measurement.
package com.vanzoo.ble.bean;

public class HandleTestResultBean {
    private final int type;
    private final int status;
    private final int data;
    private final int extData;
    private final long timestamp;

    public HandleTestResultBean(int type, int status, int data, int extData, long timestamp) {
        this.type = type;
        this.status = status;
        this.data = data;
        this.extData = extData;
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getData() {
        return data;
    }

    public int getExtData() {
        return extData;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
