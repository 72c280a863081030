// Stand-in for the devices in range: the watches, boot devices and Y devices that the JSON watch
// file (system property "watch", or load(...) from a test) describes. The SDK replacements in
// stubs/main and the radio in stubs/device reach the devices only through this class.
package standin;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Watches {
    /** How long a device takes to answer a command, as a radio would. */
    public static final long ANSWER_DELAY_MS = 50;

    private static List<Watch> devices;

    private Watches() {
    }

    /** Replaces the devices in range with those of a watch file's text. */
    public static synchronized void load(String json) {
        JSONArray list = JSON.parseObject(json).getJSONArray("devices");
        List<Watch> loaded = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            loaded.add(new Watch(list.getJSONObject(i)));
        }
        devices = loaded;
    }

    /** Every device in the file, loading the file named by the "watch" property on first use. */
    public static synchronized List<Watch> all() {
        if (devices == null) {
            String path = System.getProperty("watch");
            if (path == null || path.isEmpty()) {
                devices = new ArrayList<>();
            } else {
                try {
                    load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException("watch file " + path + ": " + e.getMessage(), e);
                }
            }
        }
        return devices;
    }

    /** The device that answers at this address now (its boot address once in boot), or null. */
    public static Watch find(String address) {
        if (address == null) return null;
        for (Watch w : all()) {
            if (address.equalsIgnoreCase(w.address())) return w;
        }
        return null;
    }

    /** Runs an answer later on the main looper, as a radio delivers it. */
    public static void later(Runnable answer) {
        later(ANSWER_DELAY_MS, answer);
    }

    public static void later(long delayMs, Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMs);
    }

    /** A JSON object's field as it stands in the file (helper for the SDK replacements). */
    public static JSONObject object(JSONObject parent, String key) {
        JSONObject o = parent == null ? null : parent.getJSONObject(key);
        return o == null ? new JSONObject() : o;
    }
}
