// Stand-in for one device of the watch file: what it advertises, what it holds, and the settings
// and commands that it was sent (kept, so that later answers show them).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Watch {
    /** The device's entry in the watch file. */
    public final JSONObject json;
    /** Settings and commands sent to the device, by name. */
    public final JSONObject kept = new JSONObject();
    /** True once the device restarted into its boot loader (switchToBoot). */
    public boolean inBoot;
    /** The firmware image that the boot device took, once a DFU finished. */
    public byte[] firmware;

    Watch(JSONObject json) {
        this.json = json;
    }

    public String address() {
        return inBoot ? json.getString("bootAddress") : json.getString("address");
    }

    public String name() {
        return inBoot ? json.getString("bootName") : json.getString("name");
    }

    public int rssi() {
        return json.getIntValue("rssi");
    }

    /** One SDK's section of the entry ("vanzoo", "crp", "racket"); empty when absent. */
    public JSONObject section(String sdk) {
        return Watches.object(json, sdk);
    }

    /** The records of one kind in an SDK's section; empty when the device holds none. */
    public JSONArray records(String sdk, String kind) {
        JSONArray a = section(sdk).getJSONArray(kind);
        return a == null ? new JSONArray() : a;
    }

    /**
     * The advertisement's bytes: flags, the complete local name, and (out of boot) the
     * manufacturer specific data (company id little-endian, then "manufacturerData" hex).
     */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        String name = name();
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
        }
        if (!inBoot && json.containsKey("manufacturerId")) {
            int id = json.getIntValue("manufacturerId");
            byte[] data = hex(json.getString("manufacturerData"));
            out.write(data.length + 3);
            out.write(0xFF);
            out.write(id & 0xFF);
            out.write((id >> 8) & 0xFF);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** Bytes of a hex string ("0a1B", spaces and colons allowed); empty for null. */
    public static byte[] hex(String text) {
        if (text == null) return new byte[0];
        String s = text.replaceAll("[\\s:]", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
