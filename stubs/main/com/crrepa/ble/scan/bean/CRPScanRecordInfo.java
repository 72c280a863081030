// Stand-in for the CRP watch SDK's advertisement info bean (com.crrepa.ble.scan.bean).
package com.crrepa.ble.scan.bean;

public class CRPScanRecordInfo {
    private final String firmwareType;
    private final int type;
    private final int chipId;
    private final int color;
    private final int size;
    private final boolean visable;

    public CRPScanRecordInfo(String firmwareType, int type, int chipId, int color, int size,
                             boolean visable) {
        this.firmwareType = firmwareType;
        this.type = type;
        this.chipId = chipId;
        this.color = color;
        this.size = size;
        this.visable = visable;
    }

    public String getFirmwareType() {
        return firmwareType;
    }

    public int getType() {
        return type;
    }

    public int getChipId() {
        return chipId;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public boolean isVisable() {
        return visable;
    }
}
