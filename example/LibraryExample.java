// The library example: what a user of com.ln.hardware does, under Robolectric, on a watch file:
// Hardware.init, BlueHelper.init, then a BlueUtil for one device kind (C: vanzoo watch, Y: racket
// sensor over GATT): scan, connect, getLastData, disconnect, printing each BlueListener callback.
//   mvn -q test -Dtest=LibraryExample -Dwatch=example/watch.json -Dkind=Y -Daddress=E0:11:22:33:44:01
// Without -Daddress it connects to the first device the scan reports.

import android.Manifest;
import android.app.Application;

import com.ln.hardware.Hardware;
import com.ln.hardware.bean.BleDevice;
import com.ln.hardware.blue.BlueUtil;
import com.ln.hardware.blue.device.BlueDevice;
import com.ln.hardware.blue.device.CBlueDevice;
import com.ln.hardware.blue.device.YBlueDevice;
import com.ln.hardware.blue.i.BlueListener;
import com.ln.hardware.blue.i.ILnBlueMotionInfo;
import com.ln.hardware.helper.BlueHelper;
import com.ln.hardware.utils.BluetoothUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import standin.Radio;

/**
 * Drives the hardware library end to end under Robolectric. It prepares the simulated phone,
 * initialises Hardware and BlueHelper, and builds a BlueUtil whose listener prints every callback;
 * then it scans, connects, reads the last data and disconnects. The listener writes firstFound and
 * connected, and the main flow reads them only after pass or waitFor has moved simulated time, so
 * each step must let time pass before its result is checked. The kind property picks the device
 * type, and the address property overrides the first scanned address.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Scan length in milliseconds; run lets 200 ms more pass than this, so the end of the scan
     * falls inside the simulated time.
     */
    private static final int SCAN_MS = 3000;
    /**
     * Address from the first onScanning report; it stays null when nothing is reported, and run
     * then stops unless an address property is given.
     */
    private String firstFound;
    /**
     * Null until onConnection fires; waitFor polls it, and null after the wait means no answer
     * within 10 s.
     */
    private Boolean connected;
    /**
     * Number of toasts already printed, handed to UniAppHost.printToasts so that each toast prints
     * once.
     */
    private int toastsShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Radio.phone(app);
        String kind = System.getProperty("kind", "Y");
        // Any kind other than C, in either case, gives a YBlueDevice: kind=c picks CBlueDevice,
        // and kind=X picks YBlueDevice.
        BlueDevice device = "C".equalsIgnoreCase(kind) ? new CBlueDevice() : new YBlueDevice();

        System.out.println("> Hardware.init, BlueHelper.init");
        Hardware.INSTANCE.init(app);
        BlueHelper.Companion.init(app);
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION};
        System.out.println("BluetoothUtils.hasPermissions: " + BluetoothUtils.INSTANCE.hasPermissions(app, permissions));

        BlueUtil blueUtil = new BlueUtil(app, new BlueListener() {
            @Override
            public void onScanning(BleDevice d) {
                // Only the first report is kept, so later scan results do not change the fallback
                // address.
                if (firstFound == null) firstFound = d.getDevice().getAddress();
                // A report without a scan record prints null as its name instead of failing.
                String name = d.getScanRecord() == null ? null : d.getScanRecord().getDeviceName();
                System.out.println("onScanning: " + d.getDevice().getAddress() + " " + name + " rssi " + d.getRssi()
                        + " connectable " + d.isConnectable() + " record "
                        + BluetoothUtils.INSTANCE.bytesToHexString(d.getScanRecordBytes(), ""));
            }

            @Override
            public void onFinishScan() {
                System.out.println("onFinishScan");
            }

            @Override
            public void onConnection(boolean result) {
                connected = result;
                System.out.println("onConnection: " + result);
            }

            @Override
            public void onReceivedData(ILnBlueMotionInfo data) {
                System.out.println("onReceivedData: " + data);
            }
        }, device);

        System.out.println("> addFilter(" + device.getClass().getSimpleName() + "), startScanBle(" + SCAN_MS + ")");
        blueUtil.addFilter(device);
        blueUtil.startScanBle(SCAN_MS);
        pass(app, SCAN_MS + 200);

        // An explicit address property wins; firstFound only fills in when none is given.
        String address = System.getProperty("address", firstFound);
        if (address == null) {
            System.out.println("no address given and none found: stop");
            return;
        }
        System.out.println("> connect " + address);
        blueUtil.connect(address);
        // Waits in 100 ms steps, up to 10 000 ms of simulated time, and stops early once
        // onConnection has set connected.
        waitFor(app, () -> connected != null, 10_000);
        if (connected == null) System.out.println("(no onConnection within 10 s)");

        System.out.println("> getLastData");
        // getLastData is a suspend function, so it runs inside runBlocking with the continuation
        // c; whatever it returns is ignored here.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> blueUtil.getLastData(c));
        pass(app, 1000);

        System.out.println("> disConnection");
        blueUtil.disConnection();
        pass(app, 500);
    }

    /**
     * Advances simulated time by ms, then prints the toasts shown meanwhile and moves toastsShown
     * past them.
     */
    private void pass(Application app, long ms) throws InterruptedException {
        Radio.pass(ms);
        toastsShown = UniAppHost.printToasts(app, toastsShown);
    }

    /**
     * Checks done every 100 ms of simulated time and returns after ms even if done never holds, so
     * callers check the state themselves afterwards; with 10000 that is at most 100 passes.
     */
    private void waitFor(Application app, BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            pass(app, 100);
        }
    }
}
