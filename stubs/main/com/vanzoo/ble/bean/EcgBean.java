// Stand-in for the vanzoo watch SDK's EcgBean (com.vanzoo.ble.bean.EcgBean): one ECG sample.
package com.vanzoo.ble.bean;

public class EcgBean {
    private final int ecg;
    private final String time;

    public EcgBean(int ecg, String time) {
        this.ecg = ecg;
        this.time = time;
    }

    public int getEcg() {
        return ecg;
    }

    public String getTime() {
        return time;
    }
}
