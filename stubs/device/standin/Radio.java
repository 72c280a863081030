// Stand-in for the phone's radio and settings under Robolectric: it turns Bluetooth and location
// on, grants the manifest's permissions, and delivers the watch file's advertisements to the
// active BluetoothLeScanner scans whose filters match them.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Radio {
    private static final long STEP_MS = 100;
    /** The addresses each active scan has already been given. */
    private static final Map<ScanCallback, Set<String>> delivered = new HashMap<>();

    private Radio() {
    }

    /** Bluetooth on, location on, and every permission of the manifest granted. */
    public static void phone(Application app) throws PackageManager.NameNotFoundException {
        delivered.clear();
        bluetooth(true);
        location(true);
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        YGattPeer.install();
    }

    public static void bluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
    }

    public static void location(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return bm.getAdapter();
    }

    /** Gives each active scan, once, every advertisement in range that its filters match. */
    public static void deliver() {
        if (!adapter().isEnabled()) return;
        List<ShadowBluetoothLeScanner.ScanParams> scans =
                shadowOf(adapter().getBluetoothLeScanner()).getActiveScans();
        Set<ScanCallback> active = new HashSet<>();
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            if (scan.scanCallback() != null) active.add(scan.scanCallback());
        }
        delivered.keySet().retainAll(active);
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) continue;
            Set<String> seen = delivered.computeIfAbsent(callback, c -> new HashSet<>());
            for (Watch w : Watches.all()) {
                String address = w.address();
                if (address == null || seen.contains(address)) continue;
                ScanResult result = scanResult(w);
                if (matches(scan.scanFilters(), result)) {
                    seen.add(address);
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    /** The device's advertisement as the phone receives it. */
    public static ScanResult scanResult(Watch w) {
        BluetoothDevice device = adapter().getRemoteDevice(w.address());
        shadowOf(device).setName(w.name());
        return new ScanResult(device, ScanRecord.parseFromBytes(w.advertisement()), w.rssi(),
                SystemClock.elapsedRealtimeNanos());
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) {
            if (f == null || f.matches(result)) return true;
        }
        return false;
    }

    /** Delivers, then lets ms pass in steps: on the main looper and in real time. */
    public static void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += STEP_MS) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - done)));
            Thread.sleep(Math.min(STEP_MS, ms - done));
        }
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
