// Stand-in for the CRP watch SDK's advertisement parser (com.crrepa.ble.scan.CRPScanRecordParser).
package com.crrepa.ble.scan;

import com.crrepa.ble.scan.bean.CRPScanRecordInfo;

import java.nio.charset.StandardCharsets;

public final class CRPScanRecordParser {
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    /** The bytes before the firmware type; shorter manufacturer data carries no CRP fields. */
    private static final int FIXED = 6;

    private CRPScanRecordParser() {
    }

    /**
     * Reads the CRP fields from the first manufacturer specific data structure of an
     * advertisement. After the two bytes of company id: type (1 byte), chip id (2 bytes, little
     * endian), colour (1), size (1), flags (1, bit 0 = visible), then the firmware type in ASCII up
     * to the structure's end. Without such data (or with fewer than those 6 bytes) every field is
     * empty (0, false, null); null for no record at all.
     */
    public static CRPScanRecordInfo parseScanRecord(byte[] record) {
        if (record == null) return null;
        byte[] data = new byte[0];
        for (int i = 0; i < record.length; ) {
            int len = record[i] & 0xFF;
            if (len == 0 || i + 1 + len > record.length) break;
            if ((record[i + 1] & 0xFF) == AD_MANUFACTURER_DATA && len >= 3) {
                data = new byte[len - 3];
                System.arraycopy(record, i + 4, data, 0, data.length);
                break;
            }
            i += 1 + len;
        }
        if (data.length < FIXED) return new CRPScanRecordInfo(null, 0, 0, 0, 0, false);
        String firmwareType = data.length > FIXED
                ? new String(data, FIXED, data.length - FIXED, StandardCharsets.US_ASCII) : null;
        return new CRPScanRecordInfo(firmwareType, data[0] & 0xFF, (data[1] & 0xFF) | (data[2] & 0xFF) << 8,
                data[3] & 0xFF, data[4] & 0xFF, (data[5] & 0x01) != 0);
    }
}
