/*
 * Exposes a BLE health device to a JavaScript front end: scanning, connecting with bond tracking,
 * syncing step, sleep, sport and vital-sign records, manual measurements, device settings and
 * firmware update. Every device call goes through the static bleConnectHelper, created by
 * initialize or lazily by connect, and most calls first require it to report a connection. The
 * connect path, the bond receiver and the connection listener share the isConnecting and
 * isConnected flags and report through connectionCallback. Firmware update runs in order:
 * switchToBootAndScan, then startDfuUpdate opens the file and scans for a boot device, and the
 * first match starts EasyDfu2.
 */
package com.example.blelibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.goodix.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.goodix.ble.gr.toolbox.app.libfastdfu.EasyDfu2;
import com.goodix.ble.libcomx.ILogger;
import com.vanzoo.ble.BleApplication;
import com.vanzoo.ble.bean.AutoBloodOxygenBean;
import com.vanzoo.ble.bean.AutoBloodPressureBean;
import com.vanzoo.ble.bean.AutoHRVBean;
import com.vanzoo.ble.bean.AutoHeartBean;
import com.vanzoo.ble.bean.AutoPressureBean;
import com.vanzoo.ble.bean.AutoTestConfig;
import com.vanzoo.ble.bean.BodyTemperatureBean;
import com.vanzoo.ble.bean.EcgBean;
import com.vanzoo.ble.bean.HandleTestResultBean;
import com.vanzoo.ble.bean.LastDataBean;
import com.vanzoo.ble.bean.SegmentStepBean;
import com.vanzoo.ble.bean.SleepBean;
import com.vanzoo.ble.bean.SleepDetailBean;
import com.vanzoo.ble.bean.SportBean;
import com.vanzoo.ble.bean.SportDetailBean;
import com.vanzoo.ble.bean.SystemCmd;
import com.vanzoo.ble.bean.TotalStepBean;
import com.vanzoo.ble.helper.BleConnectHelper;
import com.vanzoo.ble.remote.BleCallBack;
import com.vanzoo.ble.remote.BleConnectionListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TestModule extends UniModule {
    /**
     * Static, so one helper is shared by every instance of this module in the process. initialize
     * assigns it, and connect assigns it lazily if it is still null. Every sync, measure and
     * command method reads this field, and most return early when it is null or not connected.
     */
    private static BleConnectHelper bleConnectHelper;
    /**
     * Both scanDevice and startScanBoot overwrite this adapter and the scanner below, so whichever
     * scan started last owns mBleScanner.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner mBleScanner;
    /**
     * Created once, lazily, in scanDevice and then reused. stopScan in the 15-second timer must
     * receive the same callback object that startScan got, because Android matches a running scan
     * by its callback instance.
     */
    private ScanCallback scanCallback;
    /**
     * Replaced on every scanDevice call. The reused scanCallback reports through this field, so a
     * new scan sends all further results, including those from an earlier scan still running, to
     * the newest caller.
     */
    private UniJSCallback scanJsCallback;
    /**
     * Set just before connect hands the address to the helper. It is cleared by the listener's
     * success and failure callbacks, by a BOND_NONE broadcast and by disConnect. While it is true,
     * a second connect call is refused.
     */
    private boolean isConnecting = false; // 连接中标志
    private boolean isConnected = false; // 已连接标志
    private boolean isBonded = false; // 配对标志
    /**
     * Makes registerBondReceiver and unregisterBondReceiver idempotent. Without it, connect
     * followed by a disconnect event and disConnect would try to unregister twice.
     */
    private boolean bondReceiverRegistered = false; // 是否已注册 bond 广播
    /**
     * Set by connect before any state checks. The bond receiver uses it to ignore broadcasts for
     * other devices and to retry the connection once bonding finishes.
     */
    private String currentAddress = null; // 当前待连接的设备 MAC
    private BluetoothDevice mBluetoothDevice;
    private BluetoothManager mBluetoothManager;
    /**
     * One flag serves both the device scan and the boot scan. While either is running, the other
     * returns at once: scanDevice returns silently and startScanBoot returns before it touches the
     * scanner.
     */
    private boolean isScanning = false;
    /**
     * Read and set under dfuLock in startDfuUpdate and initiateDfuProcess. The EasyDfu2 completion
     * and error callbacks clear it without the lock.
     */
    private boolean isDfuUpdating = false;
    /**
     * Manufacturer ID handed to the scan filter in buildCssBleScanFilters. Only advertisements
     * carrying manufacturer data under this ID reach scanCallback.
     */
    private static final int CSS_BLE_MANUFACTURER_ID = 22600;
    /**
     * Holds only the 20-second boot-scan retry. Being separate from mainHandler lets startScanBoot
     * clear every pending retry with removeCallbacksAndMessages(null) without also cancelling
     * measurement polls or event posts.
     */
    private final Handler scanAndStartDfuHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled from the "device" option in startDfuUpdate. mScanCallback accepts a scan result whose
     * address equals this one, compared after trimming and ignoring case.
     */
    private String mBootMacAddress = "";
    /**
     * Stored by startDfuUpdate and read again in initiateDfuProcess, which reopens the firmware
     * from this path instead of reusing the stream opened first.
     */
    private String filePath;
    // 当前持有的固件 InputStream（用于在 DFU 完成后关闭）
    private InputStream currentFirmwareStream = null;
    // 并发保护锁
    private final Object dfuLock = new Object();
    // 连接事件回调
    private UniJSCallback connectionCallback = null;
    // 主线程 Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives log, progress, complete and error messages for the firmware flow. startDfuUpdate
     * replaces it on every call, and startScanBoot also uses it to report scan failures.
     */
    private UniJSCallback dfuCallback;
    /**
     * Type of the running manual measurement, or -1 for none. The poll runnable stops rescheduling
     * itself as soon as it sees a negative value.
     */
    private int activeMeasureType = -1;
    /**
     * Polls for a manual measurement result. startDeviceMeasure first schedules it after 3 s, and
     * each run then reschedules itself 5 s later. Starting at t=0, requests go out at 3 s, 8 s, 13
     * s and so on until the type is reset or the link drops.
     */
    private final Runnable measureResultPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain without rescheduling when there is no helper, no connection or no
            // active type. This is how disconnects and stopDeviceMeasure end the polling.
            if (bleConnectHelper == null || !bleConnectHelper.isConnected() || activeMeasureType < 0) {
                return;
            }
            try {
                bleConnectHelper.getHandleTestResult(activeMeasureType);
            } catch (Exception e) {
                Log.w("TestModule", "get handle test result failed", e);
            }
            // Reposts even when the request threw, so a single failed request does not stop
            // polling. removeCallbacks(measureResultPollRunnable) elsewhere cancels the one
            // pending run.
            mainHandler.postDelayed(this, 5000);
        }
    };

    /**
     * 发送连接事件给前端
     */
    private void sendConnectionEvent(String code, String message) {
        // The null check runs on the caller's thread, and the callback is read again when the
        // posted runnable executes. Events are dropped with only a log line until the front end
        // registers through setBleConnectionListener or initialize.
        if (connectionCallback == null) {
            Log.w("TestModule", "connectionCallback 未注册，无法发送连接事件: " + code);
            return;
        }
        // 确保在主线程上执行
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds the payload {code, message}, leaving message out when it is null.
                    // Event codes sent through here are pairing, paired, disConnection,
                    // discoveredServices, onConnectionFail and onConnectionSuccess.
                    JSONObject obj = new JSONObject();
                    obj.put("code", code);
                    if (message != null) {
                        obj.put("message", message);
                    }
                    // Keep-alive lets the same JS callback receive every later connection event,
                    // not just the first.
                    connectionCallback.invokeAndKeepAlive(obj);
                } catch (Throwable t) {
                    Log.w("TestModule", "sendConnectionEvent failed", t);
                }
            }
        });
    }

    /**
     * 监听设备配对状态广播
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        // Receives bond-state broadcasts while registered by connect. It forwards only those for
        // currentAddress, and it reconnects after a successful bond if the link is still pending.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, though the filter registered in registerBondReceiver
            // already limits delivery to ACTION_BOND_STATE_CHANGED.
            final String action = intent.getAction();
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                return;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
                return;
            // 过滤当前正在连接的地址
            if (currentAddress == null)
                return;
            // The comparison ignores case, so "aa:bb:cc:dd:ee:ff" in currentAddress matches a
            // device reporting "AA:BB:CC:DD:EE:FF".
            if (!currentAddress.equalsIgnoreCase(device.getAddress()))
                return;

            // A broadcast without the state extra defaults to BOND_NONE and takes the
            // pairing-failed branch.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    // 配对中
                    sendConnectionEvent("pairing", "正在配对.");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // 配对成功
                    isBonded = true;
                    sendConnectionEvent("paired", "配对成功");
                    // 配对稳定后再次触发连接（如果尚未连接）
                    if (!isConnected && isConnecting) {
                        // Repeats the connection request only when the bond completes while
                        // connect's attempt has neither succeeded nor failed yet.
                        if (bleConnectHelper != null && currentAddress != null) {
                            bleConnectHelper.connection(currentAddress);
                        }
                    }
                    break;
                case BluetoothDevice.BOND_NONE:
                    // 配对失败/解除配对
                    isBonded = false;
                    // 通知前端：配对失败
                    try {
                        // Unlike sendConnectionEvent, this sends directly on the receiver thread,
                        // carries no message field, and is sent even when no connection attempt is
                        // pending.
                        JSONObject obj = new JSONObject();
                        obj.put("code", "pairing_failed");
                        if (connectionCallback != null) {
                            connectionCallback.invokeAndKeepAlive(obj);
                        }
                    } catch (Throwable ignored) {
                    }
                    // 停止认为正在连接状态
                    isConnecting = false;
                    // Clearing isConnecting lets the front end call connect again after a failed
                    // pairing. The bond receiver stays registered until a disconnect or failure
                    // callback unregisters it.
                    break;
            }
        }
    };

    /**
     * Registers on the module's context. If registration throws, the flag stays false and the next
     * connect call tries again.
     */
    private void registerBondReceiver() {
        if (bondReceiverRegistered)
            return;
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mUniSDKInstance.getContext().registerReceiver(bondReceiver, filter);
            bondReceiverRegistered = true;
        } catch (Throwable t) {
            Log.w("TestModule", "registerBondReceiver failed: " + t.getMessage());
        }
    }

    /**
     * The flag is cleared even when unregisterReceiver throws, so a later connect registers
     * afresh.
     */
    private void unregisterBondReceiver() {
        if (!bondReceiverRegistered)
            return;
        try {
            mUniSDKInstance.getContext().unregisterReceiver(bondReceiver);
        } catch (Throwable ignored) {
        }
        bondReceiverRegistered = false;
    }

    /**
     * 初始化蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void initialize(UniJSCallback callback) {
        // The callback also doubles as the connection-event callback, so the front end receives
        // both the initialization string and later {code} objects through it.
        Context context = mUniSDKInstance.getContext();

        if (context == null) {
            callback.invoke("Context is null, initialization failed.");
            return;
        }

        try {
            // Takes the Application either directly or from getApplicationContext. A cast failure
            // is a Throwable, so it is reported through the catch below as an initialization
            // exception.
            if (context instanceof Application) {
                BleApplication.init((Application) context);
            } else {
                BleApplication.init((Application) context.getApplicationContext());
            }

            BleApplication.setDebugEnable(true);
            // Overwrites the static helper each time initialize runs, so later calls from any
            // module instance use this one.
            bleConnectHelper = BleApplication.getBleConnectHelper();

            if (bleConnectHelper != null) {
                // 确保在连接过程中或已经连接时不会重复初始化监听器
                if (!this.isConnected && !this.isConnecting) {
                    // The listener and callback are installed only when no connection is in
                    // progress or up. This way re-initializing during a connection keeps the
                    // callback that is already receiving its events.
                    setBleConnectionListener(callback);
                }
                // Keep-alive is needed because setBleConnectionListener just stored this same
                // callback for connection events. A one-shot invoke would end it.
                callback.invokeAndKeepAlive("Initialization successful");
            } else {
                callback.invoke("Initialization failed: BleConnectHelper is null");
            }
        } catch (Throwable t) {
            callback.invoke("Initialization exception: " + t.getMessage());
        }
    }

    /**
     * 设置蓝牙连接监听器（供前端注册回调，接收连接状态变更事件）
     */
    @UniJSMethod(uiThread = true)
    public void setBleConnectionListener(UniJSCallback callback) {
        // 保存回调引用
        this.connectionCallback = callback;

        // The callback was stored before this check, so events sent by disConnect and the bond
        // receiver still reach it when the helper is missing.
        if (bleConnectHelper == null) {
            Log.w("TestModule", "bleConnectHelper 未初始化，无法注册连接监听");
            return;
        }

        // 注册连接状态监听器
        bleConnectHelper.setBleConnectionListener(new BleConnectionListener() {
            @Override
            public void disConnection() {
                // A remote disconnect resets the same state as disConnect: flags, measurement
                // polling and the bond receiver.
                isConnected = false;
                isConnecting = false;
                activeMeasureType = -1;
                mainHandler.removeCallbacks(measureResultPollRunnable);
                unregisterBondReceiver();
                sendConnectionEvent("disConnection", null);
            }

            @Override
            public void discoveredServices() {
                sendConnectionEvent("discoveredServices", null);
            }

            @Override
            public void onConnectionFail() {
                // A failed attempt ends the connecting state, so connect can be called again.
                isConnected = false;
                isConnecting = false;
                activeMeasureType = -1;
                mainHandler.removeCallbacks(measureResultPollRunnable);
                unregisterBondReceiver();
                sendConnectionEvent("onConnectionFail", null);
            }

            @Override
            public void onConnectionSuccess() {
                // isConnecting is cleared here and not in connect, so a second connect is refused
                // until the helper reports an outcome.
                isConnected = true;
                isConnecting = false;
                // 连接成功后同步总步数数据
                try {
                    // Requests a total-step sync right after connecting, passing a null callback.
                    // Any exception is swallowed, so the success event below is still sent.
                    bleConnectHelper.syncTotalStepData(null);
                } catch (Throwable ignored) {
                }
                sendConnectionEvent("onConnectionSuccess", null);
            }
        });

        Log.i("TestModule", "setBleConnectionListener 注册完成");
    }

    /**
     * 扫描设备
     */
    @UniJSMethod(uiThread = true)
    public void scanDevice(UniJSCallback callback) {
        // Scan output is a stream of {name, address} objects on one keep-alive callback, ending
        // with {code: "scanFinished"}. Failures arrive as {code, message} or {code, errorCode}.
        Context context = mUniSDKInstance.getContext();

        // Android 12+ 下检查 SCAN 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only Android 12 and newer have the BLUETOOTH_SCAN runtime permission, so on older
            // versions no permission is checked here.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("code", "no_bluetooth_scan_permission");
                    obj.put("message", "BLUETOOTH_SCAN 未授权");
                    callback.invokeAndKeepAlive(obj);
                } catch (Exception ignored) {
                }
                return;
            }
        }

        // 检查系统定位开关
        try {
            // A missing LocationManager, or both GPS and network providers off, ends the call with
            // location_disabled. If the check itself throws, the exception is swallowed and the
            // scan goes ahead.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                JSONObject obj = new JSONObject();
                obj.put("code", "location_disabled");
                obj.put("message", "系统定位未开启");
                callback.invokeAndKeepAlive(obj);
                return;
            }
        } catch (Exception ignored) {
        }

        // Returns without any callback while a scan of either kind runs, so a second scanDevice
        // call during the 15 s window produces no response.
        if (isScanning)
            return;
        // Set before the adapter checks, and every failure path below resets it so a later scan is
        // not blocked.
        isScanning = true;

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager != null ? mBluetoothManager.getAdapter() : null;

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            isScanning = false;
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", "scanFailed");
                obj.put("message", "蓝牙不可用或未开启");
                callback.invokeAndKeepAlive(obj);
            } catch (Exception ignored) {
            }
            return;
        }

        // This is null if Bluetooth turns off between the check and here. startScan on it then
        // throws, and the catch reports scanFailed.
        mBleScanner = bluetoothAdapter.getBluetoothLeScanner();
        scanJsCallback = callback;

        // Built only once. Later scans reuse it and report through whatever scanJsCallback holds
        // at that time.
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Every result is forwarded, including repeated advertisements from the same
                    // device, and devices without a name are sent with a null name.
                    if (result == null || result.getDevice() == null)
                        return;
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("name", result.getDevice().getName());
                        obj.put("address", result.getDevice().getAddress());
                        scanJsCallback.invokeAndKeepAlive(obj);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("code", "scanFailed");
                        obj.put("errorCode", errorCode);
                        scanJsCallback.invokeAndKeepAlive(obj);
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        List<ScanFilter> filters = buildCssBleScanFilters();
        // Low-latency mode makes the scan fast to find devices; the 15-second timer below bounds
        // its duration.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            mBleScanner.startScan(filters, settings, scanCallback);
        } catch (Exception e) {
            // Clears the flag so the front end can retry after startScan throws, for example a
            // SecurityException from a missing permission.
            isScanning = false;
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", "scanFailed");
                obj.put("message", e.getMessage());
                scanJsCallback.invokeAndKeepAlive(obj);
            } catch (Exception ignored) {
            }
            return;
        }

        // A fixed 15-second window: scanning from t=0 streams results until 15000 ms, then stops,
        // clears isScanning and sends scanFinished. This timer is not cancelled by a later scan.
        mainHandler.postDelayed(() -> {
            try {
                if (mBleScanner != null)
                    mBleScanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
            isScanning = false;
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", "scanFinished");
                scanJsCallback.invokeAndKeepAlive(obj);
            } catch (Exception ignored) {
            }
        }, 15000);
    }

    /**
     * 按制造商 ID（CSS_BLE_MANUFACTURER_ID）过滤，空 byte[] 匹配任意 payload。
     */
    private List<ScanFilter> buildCssBleScanFilters() {
        // Returns a list with a single manufacturer-data filter. Because a filter list is given,
        // advertisements without data under CSS_BLE_MANUFACTURER_ID never reach scanCallback.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setManufacturerData(CSS_BLE_MANUFACTURER_ID, new byte[0])
                .build());
        return filters;
    }

    /**
     * 连接设备
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback callback) {
        // getString returns null for a missing key, which is rejected below. An empty string is
        // not rejected here and goes on to the helper.
        String macAddress = options != null ? options.getString("macAddress") : null;

        if (macAddress == null) {
            callback.invoke("macAddress 无效");
            return;
        }

        // Assigned before the state checks, so the bond receiver follows the most recently
        // requested address even when this call returns early with "already connected".
        currentAddress = macAddress;

        // Lets connect work without a prior initialize. In that case no connection listener is
        // installed here, so connection events depend on an earlier setBleConnectionListener call.
        if (bleConnectHelper == null) {
            BleApplication.init((Application) mUniSDKInstance.getContext().getApplicationContext());
            bleConnectHelper = BleApplication.getBleConnectHelper();
        }

        if (bleConnectHelper == null) {
            callback.invoke("BleConnectHelper 初始化失败");
            return;
        }

        // Only the local flags are consulted, not the helper's own isConnected, so these checks
        // rely on the listener having kept the flags current.
        if (isConnected) {
            callback.invoke("设备已经连接");
            return;
        }

        if (isConnecting) {
            callback.invoke("正在连接中...");
            return;
        }

        // Set before the connection request so the bond receiver's BONDED branch sees an attempt
        // in progress and repeats it.
        isConnecting = true;
        // This callback is one-shot and only acknowledges the request. The actual outcome reaches
        // the front end as connection events through connectionCallback.
        callback.invoke("正在连接...");
        try {
            // The receiver is registered before the connection request, so bond broadcasts caused
            // by it are not missed.
            registerBondReceiver();
            bleConnectHelper.connection(macAddress);
        } catch (Throwable t) {
            // Rolls back so the front end can call connect again after the request throws.
            isConnecting = false;
            unregisterBondReceiver();
            callback.invoke("连接异常: " + t.getMessage());
        }
    }

    /**
     * 断开设备连接
     */
    @UniJSMethod(uiThread = true)
    public void disConnect(UniJSCallback callback) {
        Log.i("TestModule", "disConnect called, currentAddress=" + currentAddress);
        try {
            // The helper is asked to disconnect only when it reports a connection. The local state
            // below is reset in either case.
            if (bleConnectHelper != null && bleConnectHelper.isConnected()) {
                try {
                    // 调用 disConnection()，并尝试通过反射调用可能存在的 close() 或 release()
                    bleConnectHelper.disConnection();
                    try {
                        // getMethod finds public methods only, including inherited ones. release
                        // is tried only when close does not exist at all; if close exists but
                        // throws, the exception is logged and release is not attempted.
                        java.lang.reflect.Method m = bleConnectHelper.getClass().getMethod("close");
                        m.invoke(bleConnectHelper);
                        Log.i("TestModule", "bleConnectHelper.close() invoked via reflection");
                    } catch (NoSuchMethodException nsme) {
                        // 没有 close() 时尝试 release()
                        try {
                            java.lang.reflect.Method m2 = bleConnectHelper.getClass().getMethod("release");
                            m2.invoke(bleConnectHelper);
                            Log.i("TestModule", "bleConnectHelper.release() invoked via reflection");
                        } catch (Exception ignored) {
                        }
                    } catch (Exception e) {
                        Log.w("TestModule", "调用 bleConnectHelper.close() 异常: " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.w("TestModule", "bleConnectHelper.disConnection() 异常: " + e.getMessage());
                }
            } else {
                Log.i("TestModule", "bleConnectHelper is null or not connected");
            }
        } catch (Throwable t) {
            Log.w("TestModule", "disConnect 总体异常", t);
        }

        // The reset is unconditional, so the front end sees a disconnected state even if the
        // helper call failed. It also receives a disConnection event whose message marks it as
        // user-initiated.
        isConnected = false;
        isConnecting = false;
        activeMeasureType = -1;
        mainHandler.removeCallbacks(measureResultPollRunnable);
        unregisterBondReceiver();
        sendConnectionEvent("disConnection", "主动断开");

        if (callback != null) {
            callback.invoke("断开成功");
        }
    }

    /**
     * 自动测试监听
     */
    @UniJSMethod(uiThread = true)
    public void setListenAutoConfig(UniJSCallback callback) {
        // Each list the helper pushes becomes a JSON string array of {type, enable, interval}.
        if (bleConnectHelper == null) {
            if (callback != null) {
                callback.invoke("bleConnectHelper 未初始化");
            }
            return;
        }
        bleConnectHelper.listenAutoTestConfig(new BleCallBack<List<com.vanzoo.ble.bean.AutoTestConfig>>() {
            @Override
            public void result(List<com.vanzoo.ble.bean.AutoTestConfig> list) {
                // An empty or null list is answered with a one-shot invoke. A non-empty list is
                // answered with keep-alive, leaving the callback open for further pushes.
                if (list == null || list.isEmpty()) {
                    callback.invoke("配置列表为空");
                    return;
                }
                try {
                    // The outer array is an org.json JSONArray holding fastjson JSONObjects, and
                    // it is sent as the string returned by toString.
                    JSONArray array = new JSONArray();
                    for (com.vanzoo.ble.bean.AutoTestConfig config : list) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", config.getType());
                        obj.put("enable", config.getEnable());
                        obj.put("interval", config.getInterval());
                        array.put(obj);
                    }
                    callback.invokeAndKeepAlive(array.toString());
                } catch (Exception e) {
                    callback.invokeAndKeepAlive("解析配置列表失败：" + e.getMessage());
                }
            }
        });
    }

    /**
     * 查设备最新ble数据
     * @param deviceType
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceLastData(String deviceType,UniJSCallback callback) {
        if (bleConnectHelper != null) {
            if (bleConnectHelper.isConnected()) {
                bleConnectHelper.getLastData(new BleCallBack<LastDataBean>() {
                    @Override
                    public void result(LastDataBean deviceLastData) {
                        JSONObject json = new JSONObject();
                        if (deviceLastData != null) {
                            // The literal "shose" selects the reduced step, calorie and distance
                            // set. Any other deviceType gets every field. A null deviceType throws
                            // here, inside the helper's callback.
                            if(deviceType.equals("shose")){
                                json.put("step",deviceLastData.getStep());
                                json.put("totalcalorie",deviceLastData.getTotalCalorie());
                                json.put("totalDistance",deviceLastData.getTotalDistance());
                            }else{
                                json.put("bloodHighPressure",deviceLastData.getBloodHighPressure());
                                json.put("bloodLowPressure",deviceLastData.getBloodLowPressure());
                                json.put("bloodoxygen",deviceLastData.getBloodOxygen());
                                json.put("ecg",deviceLastData.getEcg());
                                json.put("hrv",deviceLastData.getHrv());
                                json.put("bodyTemperature",deviceLastData.getBodyTemperature());
                                json.put("distance",deviceLastData.getDistance());
                                json.put("heartRate",deviceLastData.getHeartRate());
                                json.put("pressure",deviceLastData.getPressure());
                                json.put("sleepTime",deviceLastData.getSleepTime());
                                json.put("sportType",deviceLastData.getSportType());
                                json.put("step",deviceLastData.getStep());
                                json.put("totalcalorie",deviceLastData.getTotalCalorie());
                                json.put("totalDistance",deviceLastData.getTotalDistance());
                            }
                            if (callback != null) {
                                // The object is delivered with a one-shot invoke, so each call
                                // answers once.
                                callback.invoke(json);
                            }
                        } else {
                            Log.e("TestModule", "deviceLastData is null");
                            if (callback != null) {
                                callback.invoke("deviceLastData is null");
                            }
                        }
                    }
                });
            } else {
                callback.invoke("设备未连接");
            }
        } else {
            Log.e("TestModule", "BleConnectHelper is null");
            if (callback != null) {
                callback.invoke("BleConnectHelper is null");
            }
        }
    }

    /**
     * Reads the static field once into a local. It reports the reason through the callback and
     * returns false when the helper is missing or not connected, and callers return right away in
     * that case.
     */
    private boolean ensureBleConnected(UniJSCallback callback) {
        BleConnectHelper helper = bleConnectHelper;
        if (helper == null) {
            if (callback != null) {
                callback.invoke("BleConnectHelper is null");
            }
            return false;
        }
        if (!helper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接");
            }
            return false;
        }
        return true;
    }

    /**
     * Posts to the main looper, so the one-shot callback runs on the main thread whatever thread
     * the helper's result arrived on. A null callback is skipped.
     */
    private void invokeCallback(UniJSCallback callback, Object payload) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(payload);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncTotalStepData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncTotalStepData(new BleCallBack<List<TotalStepBean>>() {
            @Override
            public void result(List<TotalStepBean> beans) {
                // A null list still produces an empty array, so the front end always receives an
                // array.
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (TotalStepBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // The "date" and "time" keys carry the same getDate value.
                        item.put("date", bean.getDate());
                        item.put("time", bean.getDate());
                        item.put("step", bean.getStep());
                        item.put("calories", bean.getCalories());
                        item.put("distance", bean.getDistance());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncSegmentStepData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncSegmentStepData(new BleCallBack<List<SegmentStepBean>>() {
            @Override
            public void result(List<SegmentStepBean> beans) {
                // Each item carries step, calories, startTime and endTime. A null list yields an
                // empty array.
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (SegmentStepBean bean : beans) {
                        JSONObject item = new JSONObject();
                        item.put("step", bean.getStep());
                        item.put("calories", bean.getCalories());
                        item.put("startTime", bean.getStartTime());
                        item.put("endTime", bean.getEndTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncSleepData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncSleepData(new BleCallBack<List<SleepBean>>() {
            @Override
            public void result(List<SleepBean> beans) {
                // Produces one item per sleep record with its detail segments nested. For example,
                // one record with two segments gives a one-element array whose sleepDetailList
                // holds two objects.
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (SleepBean bean : beans) {
                        JSONObject item = new JSONObject();
                        item.put("statisticTime", bean.getStatisticTime());
                        item.put("startSleepHour", bean.getStartSleepHour());
                        item.put("startSleepMinute", bean.getStartSleepMinute());
                        item.put("endSleepHour", bean.getEndSleepHour());
                        item.put("endSleepMinute", bean.getEndSleepMinute());
                        item.put("totalTimes", bean.getTotalTimes());
                        item.put("deepSleepTimes", bean.getDeepSleepTimes());
                        item.put("lightSleepTimes", bean.getLightSleepTimes());
                        item.put("wakeupTimes", bean.getWakeupTimes());
                        // The detail array is always present and stays empty when the record's
                        // detail list is null.
                        com.alibaba.fastjson.JSONArray detailArray = new com.alibaba.fastjson.JSONArray();
                        List<com.vanzoo.ble.bean.SleepDetailBean> details = bean.getSleepDetailList();
                        if (details != null) {
                            for (SleepDetailBean detail : details) {
                                JSONObject detailItem = new JSONObject();
                                detailItem.put("startTime", detail.getStartTime());
                                detailItem.put("endTime", detail.getEndTime());
                                detailItem.put("sleepType", detail.getSleepType());
                                detailArray.add(detailItem);
                            }
                        }
                        item.put("sleepDetailList", detailArray);
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncSportData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        // Receives a single SportBean rather than a list. The callback stays open for later
        // sessions, unlike the list-based sync methods, which answer once.
        bleConnectHelper.syncSportData(new BleCallBack<SportBean>() {
            @Override
            public void result(SportBean bean) {
                // A null bean produces an empty object instead of an error.
                JSONObject payload = new JSONObject();
                if (bean != null) {
                    payload.put("type", bean.getType());
                    payload.put("startTime", bean.getStartTime());
                    payload.put("endTime", bean.getEndTime());
                    payload.put("totalStep", bean.getTotalStep());
                    payload.put("totalDistance", bean.getTotalDistance());
                    payload.put("totalCalories", bean.getTotalCalories());
                    // Each detail entry holds time, heartRate, step and distance, in the order the
                    // bean's detail list provides.
                    com.alibaba.fastjson.JSONArray detailArray = new com.alibaba.fastjson.JSONArray();
                    List<SportDetailBean> details = bean.getSportDetailList();
                    if (details != null) {
                        for (SportDetailBean detail : details) {
                            JSONObject detailItem = new JSONObject();
                            detailItem.put("time", detail.getTime());
                            detailItem.put("heartRate", detail.getHeartRate());
                            detailItem.put("step", detail.getStep());
                            detailItem.put("distance", detail.getDistance());
                            detailArray.add(detailItem);
                        }
                    }
                    payload.put("sportDetailList", detailArray);
                }
                // One answer per session: the callback is kept for the sessions that follow.
                if (callback != null) mainHandler.post(() -> callback.invokeAndKeepAlive(payload));
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncAutoHeartData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncAutoHeartData(new BleCallBack<List<AutoHeartBean>>() {
            @Override
            public void result(List<AutoHeartBean> beans) {
                // Each entry pairs heartRate with time. A null list yields an empty array.
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (AutoHeartBean bean : beans) {
                        JSONObject item = new JSONObject();
                        item.put("heartRate", bean.getHeartRate());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncAutoBloodOxygenData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncAutoBloodOxygenData(new BleCallBack<List<AutoBloodOxygenBean>>() {
            @Override
            public void result(List<AutoBloodOxygenBean> beans) {
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (AutoBloodOxygenBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // The same value is written under both the lower-case and camel-case key,
                        // so front ends using either spelling read it.
                        item.put("bloodoxygen", bean.getBloodOxygen());
                        item.put("bloodOxygen", bean.getBloodOxygen());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncAutoBloodPressureData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncAutoBloodPressureData(new BleCallBack<List<AutoBloodPressureBean>>() {
            @Override
            public void result(List<AutoBloodPressureBean> beans) {
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (AutoBloodPressureBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // The bean's low and high getters map to bloodLowPressure and
                        // bloodHighPressure alongside time.
                        item.put("bloodLowPressure", bean.getLowBloodPressure());
                        item.put("bloodHighPressure", bean.getHighBloodPressure());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncBodyTemperatureData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncBodyTemperatureData(new BleCallBack<List<BodyTemperatureBean>>() {
            @Override
            public void result(List<BodyTemperatureBean> beans) {
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (BodyTemperatureBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // The temperature appears under both bodyTemperature and temperature.
                        item.put("bodyTemperature", bean.getTemperature());
                        item.put("temperature", bean.getTemperature());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncAutoHRVData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncAutoHRVData(new BleCallBack<List<AutoHRVBean>>() {
            @Override
            public void result(List<AutoHRVBean> beans) {
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (AutoHRVBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // The HRV value is duplicated under the generic key "value".
                        item.put("hrv", bean.getHrv());
                        item.put("value", bean.getHrv());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncAutoPressureData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncAutoPressureData(new BleCallBack<List<AutoPressureBean>>() {
            @Override
            public void result(List<AutoPressureBean> beans) {
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (AutoPressureBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // Like HRV, the pressure value is duplicated under "value".
                        item.put("pressure", bean.getPressure());
                        item.put("value", bean.getPressure());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void syncAutoEcgData(UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        bleConnectHelper.syncAutoEcgData(new BleCallBack<List<EcgBean>>() {
            @Override
            public void result(List<EcgBean> beans) {
                com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
                if (beans != null) {
                    for (EcgBean bean : beans) {
                        JSONObject item = new JSONObject();
                        // Each ECG entry pairs the bean's ecg value with its time.
                        item.put("ecg", bean.getEcg());
                        item.put("time", bean.getTime());
                        array.add(item);
                    }
                }
                invokeCallback(callback, array);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void notifyFirmwareUploadData(JSONObject options, UniJSCallback callback) {
        if (!ensureBleConnected(callback)) {
            return;
        }
        // Defaults to type 2 when the option is absent. With fastjson, a present key holding null
        // reads as 0 through getIntValue.
        int type = 2;
        if (options != null && options.containsKey("type")) {
            type = options.getIntValue("type");
        }
        try {
            // The success payload only confirms that the command was handed to the helper without
            // an exception. It does not confirm any upload.
            bleConnectHelper.notifyFirmwareUploadDataCmd(type);
            JSONObject payload = new JSONObject();
            payload.put("success", true);
            payload.put("type", type);
            payload.put("msg", "固件数据上传命令已发送");
            if (callback != null) {
                callback.invoke(payload);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke("固件数据上传命令发送失败: " + e.getMessage());
            }
        }
    }

    /**
     * 监听设备电量变化
     */
    @UniJSMethod(uiThread = true)
    public void listenBatteryLevel(UniJSCallback callback) {
        if (bleConnectHelper != null) {
            // 监听电量变化
            bleConnectHelper.listenBatteryLevel(new BleCallBack<Integer>() {
                // Every battery push is forwarded with keep-alive, so this one callback reports
                // each later level change.
                @Override
                public void result(Integer value) {
                    // 返回电量
                    callback.invokeAndKeepAlive(value);
                }
            });
        } else {
            callback.invoke("bleConnectHelper 未初始化");
        }
    }

    // 获取设备电量
    @UniJSMethod(uiThread = true)
    public void getBatteryLevel(UniJSCallback callback) {
        // No reply is sent at all when the helper is null, so the front end gets no answer in that
        // case.
        if (bleConnectHelper != null) {
            bleConnectHelper.getBatteryLevel(new BleCallBack<Integer>() {
                @Override
                public void result(Integer value) {
                    // 返回电量
                    callback.invoke(value);
                }
            });
        }
    }

    // 取消监听设备电量变化功能
    @UniJSMethod(uiThread = true)
    public void cancellistenBatteryLevel(UniJSCallback callback) {
        // Hands null to listenBatteryLevel in place of a listener. The confirmation is sent only
        // when a helper exists.
        if (bleConnectHelper != null) {
            bleConnectHelper.listenBatteryLevel(null); // 停止监听
            callback.invoke("停止电量监听成功");
        }
    }

    /**
     * 开始扫描 boot 设备
     */
    @UniJSMethod(uiThread = true)
    public void startScanBoot() {
        Log.i("YourPlugin", "startScanBoot --> isScanning = " + isScanning);
        // Locks on the module instance because the retry runnable also locks on it while touching
        // isScanning and mBleScanner. The monitor is reentrant, so the runnable's recursive call
        // here does not block.
        synchronized (this) {
            // A running scanDevice scan also blocks this, since the flag is shared. In that case
            // DFU scanning does not start and no message is sent.
            if (isScanning) {
                return;
            }
            try {
                isScanning = true;
                mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e("YourPlugin", "BluetoothManager not available");
                    isScanning = false;
                    if (dfuCallback != null) {
                        dfuCallback.invoke("BluetoothManager 不可用");
                    }
                    return;
                }
                bluetoothAdapter = mBluetoothManager.getAdapter();
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    Log.e("YourPlugin", "Bluetooth adapter unavailable or disabled");
                    isScanning = false;
                    if (dfuCallback != null) {
                        dfuCallback.invoke("蓝牙未打开");
                    }
                    return;
                }
                // Stops an earlier boot scan, which uses mScanCallback, before the scanner
                // reference is replaced. An exception from stopping is ignored.
                if (mBleScanner != null) {
                    try {
                        mBleScanner.stopScan(mScanCallback);
                    } catch (Exception ignored) {
                    }
                }
                mBleScanner = bluetoothAdapter.getBluetoothLeScanner();
                List<ScanFilter> filters = new ArrayList<>();
                // The two name filters are alternatives, so a device advertising either name
                // passes. A device found only by MAC in mBootMacAddress still has to advertise one
                // of these names to be reported.
                ScanFilter hxzBootFilter = new ScanFilter.Builder().setDeviceName("HXZ_BOOT").build();
                ScanFilter ringBootFilter = new ScanFilter.Builder().setDeviceName("RING_BOOT").build();
                filters.add(hxzBootFilter);
                filters.add(ringBootFilter);
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                if (scanAndStartDfuHandler != null) {
                    // Drops any pending retry so that only one 20-second timer exists per scan.
                    scanAndStartDfuHandler.removeCallbacksAndMessages(null);
                }
                mBleScanner.startScan(filters, settings, mScanCallback);
                // 超时未找到则重新扫描
                scanAndStartDfuHandler.postDelayed(new Runnable() {
                    // If nothing matched within 20 s, the scan is stopped and started again. With
                    // no boot device present, scans restart at 20 s, 40 s, 60 s and onward until a
                    // match clears isScanning.
                    @Override
                    public void run() {
                        synchronized (TestModule.this) {
                            if (isScanning) {
                                try {
                                    if (mBleScanner != null) {
                                        mBleScanner.stopScan(mScanCallback);
                                    }
                                } catch (Exception ignored) {
                                }
                                isScanning = false;
                                startScanBoot();
                            }
                        }
                    }
                }, 20000);
            } catch (SecurityException e) {
                // Thrown when scan permission is missing. The flag is reset so a later call can
                // try again.
                Log.e("YourPlugin", "Permission denied for BLE scanning", e);
                isScanning = false;
                if (dfuCallback != null) {
                    dfuCallback.invoke("缺少蓝牙扫描权限");
                }
            } catch (Exception e) {
                Log.e("YourPlugin", "Error during BLE scanning", e);
                isScanning = false;
                if (dfuCallback != null) {
                    dfuCallback.invoke("扫描异常：" + e.getMessage());
                }
            }
        }
    }
    /**
     * Callback for the boot-device scan. The first result matching by MAC or by name stops
     * scanning and starts the DFU.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i("YourPlugin", "onScanResult --> " + result);
            if (result == null || result.getDevice() == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            String name = device.getName();
            // Both addresses are trimmed and compared ignoring case, so " aa:bb:cc:dd:ee:ff"
            // matches "AA:BB:CC:DD:EE:FF".
            boolean macMatches = (address != null && mBootMacAddress != null)
                    && address.trim().equalsIgnoreCase(mBootMacAddress.trim());
            // The name test ignores case, unlike the exact-match scan filters, and it does not
            // check the MAC at all.
            boolean nameMatches = (name != null) && ("HXZ_BOOT".equalsIgnoreCase(name) || "RING_BOOT".equalsIgnoreCase(name));
            if (macMatches || nameMatches) {
                try {
                    if (mBleScanner != null) {
                        mBleScanner.stopScan(this);
                    }
                } catch (Exception ignored) {
                }
                // Clearing the flag also neutralises the pending 20-second retry, whose run only
                // acts while isScanning is true.
                isScanning = false;
                Log.i("YourPlugin", "找到 Boot 设备: name=" + name + ", mac=" + address);
                // Runs on the scan-callback thread. Further results cannot start a second update,
                // because initiateDfuProcess checks isDfuUpdating under dfuLock.
                initiateDfuProcess(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged. isScanning stays true, so the 20-second retry restarts the
            // scan.
            Log.e("YourPlugin", "onScanFailed --> errorCode = " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // No report delay is set in the scan settings, so matches arrive through onScanResult
            // and this method only logs counts.
            if (results != null) {
                Log.i("YourPlugin", "onBatchScanResults --> " + results.size() + " devices");
            }
        }
    };

    /**
     * 切换到 boot 并开始扫描
     */
    @UniJSMethod(uiThread = true)
    public void switchToBootAndScan(UniJSCallback callback) {
        // Only asks the device to enter boot mode and reports the result; no scan starts here.
        // Scanning begins when startDfuUpdate is called.
        if (bleConnectHelper != null && bleConnectHelper.isConnected()) {
            bleConnectHelper.switchToBoot(new BleCallBack<Boolean>() {
                @Override
                public void result(Boolean aBoolean) {
                    // A null or false result is reported as a failure message, and true is passed
                    // on as the boolean true.
                    if (aBoolean != null && aBoolean) {
                        callback.invoke(true);
                    } else {
                        callback.invoke("切换到 Boot 模式失败");
                    }
                }
            });
        } else {
            callback.invoke("设备未连接或 BleConnectHelper 未初始化");
        }
    }

    /**
     * 启动 DFU 升级
     */
    @UniJSMethod(uiThread = true)
    public void startDfuUpdate(JSONObject options, UniJSCallback dfuCallback) {
        // These are only requests to the runtime to collect garbage and run finalizers; neither
        // call guarantees that anything is freed.
        System.gc();
        System.runFinalization();
        filePath = options.getString("filePath");
        mBootMacAddress = options.getString("device");
        // Stored before validation, so later scan and DFU messages go to this callback even when
        // the inputs are rejected.
        this.dfuCallback = dfuCallback;
        if (filePath == null || mBootMacAddress == null) {
            dfuCallback.invoke("文件路径或设备地址为空，请检查输入参数");
            return;
        }

        // 避免并发重复启动
        synchronized (dfuLock) {
            // Refuses a second start while an update runs, so the firmware stream and boot scan of
            // the running update stay in place.
            if (isDfuUpdating) {
                dfuCallback.invoke("DFU 升级已在进行中");
                return;
            }

            // Opening the stream here proves the path readable before scanning starts.
            // startScanBoot then runs while still holding dfuLock, so the lock order here is
            // dfuLock, then this.
            try {
                closeFirmwareStreamQuietly();
                currentFirmwareStream = openFirmwareInputStream(filePath);
                // Only a content resolver returning null reaches this branch, because a null path
                // was rejected above and other failures throw.
                if (currentFirmwareStream == null) {
                    dfuCallback.invoke("无法打开固件文件流，请检查路径或权限：" + filePath);
                    return;
                }
            } catch (Exception e) {
                dfuCallback.invoke("打开固件文件流失败：" + e.getMessage());
                return;
            }

            // 准备扫描 boot 设备
            startScanBoot();
        }
    }

    /**
     * 打开固件输入流，支持 content://、file:// 和文件路径。
     * filePath 为 null 时返回 null，其余失败抛出异常。
     */
    private InputStream openFirmwareInputStream(String filePath) throws Exception {
        Context ctx = mUniSDKInstance.getContext();
        if (filePath == null) return null;
        // content:// 优先于文件路径判断
        if (filePath.startsWith("content://")) {
            android.net.Uri uri = android.net.Uri.parse(filePath);
            return ctx.getContentResolver().openInputStream(uri);
        }
        // file:// 前缀
        if (filePath.startsWith("file://")) {
            String path = filePath.replaceFirst("^file://", "");
            File f = new File(path);
            return new FileInputStream(f);
        }
        // 纯文件路径
        File f = new File(filePath);
        // An existing, readable file opens directly. Otherwise the path falls through to the
        // content-URI attempt.
        if (f.exists() && f.canRead()) {
            return new FileInputStream(f);
        }
        // 兜底：尝试作为 content URI 解析
        try {
            android.net.Uri uri = android.net.Uri.parse(filePath);
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return ctx.getContentResolver().openInputStream(uri);
            }
        } catch (Exception ignored) {}
        throw new FileNotFoundException("文件不存在或无读取权限: " + filePath);
    }

    public BluetoothDevice getDeviceByMacAddress(String macAddress) {
        if (macAddress == null)
            return null;

        // getRemoteDevice accepts only upper-case hex digits, so " aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF" before the lookup.
        String cleanMac = macAddress.trim().toUpperCase();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return null;

        try {
            // An invalid address throws IllegalArgumentException, which is logged and turned into
            // null.
            return adapter.getRemoteDevice(cleanMac);
        } catch (IllegalArgumentException e) {
            Log.e("YourPlugin", "非法的 MAC 地址: " + cleanMac, e);
            return null;
        }
    }

    /**
     * Runs on the scan-callback thread when a boot device is found. It reopens the firmware,
     * requires an Activity context, and starts EasyDfu2, reporting each step as a JSON string on
     * dfuCallback.
     */
    private void initiateDfuProcess(BluetoothDevice bootDevice) {
        // 再次检查是否已在升级，避免重复触发
        synchronized (dfuLock) {
            // This second check under the lock covers scan results that arrive after an update has
            // started.
            if (isDfuUpdating) {
                if (dfuCallback != null)
                    dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"DFU 已在进行中\"}");
                return;
            }

            if (bootDevice == null) {
                if (dfuCallback != null)
                    dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"bootDevice 为空\"}");
                return;
            }

            // A new EasyDfu2 is built for every attempt, with its logger and listener tied to the
            // current dfuCallback. Its "instantiated" log is posted even if a later check below
            // rejects the start.
            final EasyDfu2 dfu2 = getDfu2(dfuCallback);
            if (dfu2 == null) {
                if (dfuCallback != null)
                    dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"DFU 实例化失败\"}");
                return;
            }

            // An empty path is rejected here as well, whereas startDfuUpdate only rejected null.
            if (filePath == null || filePath.length() == 0) {
                if (dfuCallback != null)
                    dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"固件路径为空\"}");
                return;
            }

            try {
                InputStream inputStream = null;
                Context ctx = mUniSDKInstance.getContext();
                // content:// 方式
                if (filePath.startsWith("content://")) {
                    // The URI is opened again through the content resolver. Failure ends the
                    // attempt before isDfuUpdating is set.
                    android.net.Uri uri = android.net.Uri.parse(filePath);
                    try {
                        inputStream = ctx.getContentResolver().openInputStream(uri);
                        if (dfuCallback != null) dfuCallback.invokeAndKeepAlive("{\"type\":\"log\",\"msg\":\"使用 ContentResolver 打开固件流 content uri\"}");
                    } catch (Exception e) {
                        if (dfuCallback != null) dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"通过 ContentResolver 打开固件失败: " + e.getMessage() + "\"}");
                        return;
                    }
                } else {
                    // 先尝试解析 file:// Uri 格式，兼容 JS 端传入的 uri
                    String realPath = filePath;
                    if (realPath.startsWith("file://")) {
                        try {
                            realPath = android.net.Uri.parse(filePath).getPath();
                        } catch (Exception ignored) {
                            realPath = filePath.replaceFirst("^file://", "");
                        }
                    }
                    File firmwareFile = new File(realPath);
                    if (dfuCallback != null) {
                        // Sends a diagnostic log with the raw path, the resolved path, and whether
                        // the file exists and is readable, before the check below.
                        dfuCallback.invokeAndKeepAlive("{\"type\":\"log\",\"msg\":\"固件路径检查: raw=" + filePath + ", real=" + realPath + ", exists=" + firmwareFile.exists() + ", canRead=" + firmwareFile.canRead() + "\"}");
                    }
                    if (!firmwareFile.exists() || !firmwareFile.canRead()) {
                        if (dfuCallback != null) dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"固件文件无效或不可读: " + realPath + "\"}");
                        return;
                    }
                    // If the file cannot be opened here, the exception goes to the outer catch and
                    // is reported as a processing failure.
                    inputStream = new FileInputStream(firmwareFile);
                }

                // 关闭之前打开的流
                closeFirmwareStreamQuietly();
                // The stream opened in startDfuUpdate is closed and replaced, so EasyDfu2 reads a
                // fresh stream from its first byte.
                currentFirmwareStream = inputStream;

                // A start needs an Activity, so a module running under another kind of context
                // cannot update and its stream is closed.
                final Activity currentActivity = (mUniSDKInstance.getContext() instanceof Activity)
                        ? (Activity) mUniSDKInstance.getContext()
                        : null;
                if (currentActivity == null) {
                    if (dfuCallback != null)
                        dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"需要 Activity 上下文才能启动 DFU\"}");
                    closeFirmwareStreamQuietly();
                    return;
                }

                // 设置为正在升级
                isDfuUpdating = true;

                // The flag was set before startDfu, so another match arriving during the start is
                // refused. Every failure path below clears it, and a successful start leaves it
                // set until onDfuComplete or onDfuError.
                if (dfuCallback != null)
                    dfuCallback.invokeAndKeepAlive("{\"type\":\"log\",\"msg\":\"开始调用 dfu2.startDfu\"}");

                boolean started = false;
                try {
                    // The stream stays open while the update runs. It is closed by the completion
                    // and error listeners or by a later closeFirmwareStreamQuietly.
                    started = dfu2.startDfu(currentActivity, bootDevice, currentFirmwareStream);
                } catch (Exception e) {
                    isDfuUpdating = false;
                    closeFirmwareStreamQuietly();
                    if (dfuCallback != null)
                        dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"调用 startDfu 异常: " + e.getMessage() + "\"}");
                    e.printStackTrace();
                    return;
                }

                // A false return counts as a failure just like an exception: the flag is cleared,
                // the stream closed and an error sent.
                if (!started) {
                    isDfuUpdating = false;
                    closeFirmwareStreamQuietly();
                    if (dfuCallback != null)
                        dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"DFU 启动失败（startDfu 返回 false）\"}");
                    return;
                }

                if (dfuCallback != null)
                    dfuCallback.invokeAndKeepAlive("{\"type\":\"log\",\"msg\":\"DFU 已成功启动\"}");
            } catch (Exception e) {
                // Catches failures from opening the file and from anything else in the start
                // sequence, restoring the not-updating state.
                isDfuUpdating = false;
                closeFirmwareStreamQuietly();
                if (dfuCallback != null)
                    dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"DFU 处理失败: " + e.getMessage() + "\"}");
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化 EasyDfu2 实例，并绑定回调
     */
    private EasyDfu2 getDfu2(final UniJSCallback dfuCallback) {
        // Every logger and progress message is posted to the main looper and sent with keep-alive.
        // Only complete and error use a one-shot invoke, which ends the callback.
        try {
            EasyDfu2 dfu = new EasyDfu2();

            // 发送一条初始化成功的日志
            if (dfuCallback != null) {
                // Builds the log as a JSON string. If building it throws, the same content goes
                // out as a literal string.
                mainHandler.post(() -> {
                    try {
                        JSONObject logMsg = new JSONObject();
                        logMsg.put("type", "log");
                        logMsg.put("msg", "EasyDfu2 实例化成功");
                        dfuCallback.invokeAndKeepAlive(logMsg.toString());
                    } catch (Exception e) {
                        dfuCallback.invokeAndKeepAlive("{\"type\":\"log\",\"msg\":\"EasyDfu2 实例化成功\"}");
                    }
                });
            }

            // 设置日志器，确保在主线程调用
            dfu.setLogger(new ILogger() {
                // Log messages become {type: "log", level, msg}. The tag is dropped, and if
                // building the object fails the message is sent as a plain prefixed string.
                @Override
                public void d(String tag, String message) {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "log");
                            obj.put("level", "debug");
                            obj.put("msg", message);
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            // 降级为简单格式
                            dfuCallback.invokeAndKeepAlive("[DEBUG] " + message);
                        }
                    });
                }

                @Override
                public void i(String tag, String message) {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "log");
                            obj.put("level", "info");
                            obj.put("msg", message);
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            dfuCallback.invokeAndKeepAlive("[INFO] " + message);
                        }
                    });
                }

                // Verbose messages are discarded and never reach the front end.
                @Override
                public void v(String tag, String message) {
                    // 忽略 verbose 日志
                }

                @Override
                public void w(String tag, String message) {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "log");
                            obj.put("level", "warn");
                            obj.put("msg", message);
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            dfuCallback.invokeAndKeepAlive("[WARN] " + message);
                        }
                    });
                }

                @Override
                public void e(String tag, String message) {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "log");
                            obj.put("level", "error");
                            obj.put("msg", message);
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            dfuCallback.invokeAndKeepAlive("[ERROR] " + message);
                        }
                    });
                }

                @Override
                public void e(String tag, String message, Throwable tr) {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "log");
                            obj.put("level", "error");
                            obj.put("msg", message);
                            obj.put("throw", tr != null ? tr.getMessage() : "");
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            dfuCallback.invokeAndKeepAlive("[ERROR] " + message + " - " + (tr != null ? tr.getMessage() : ""));
                        }
                    });
                }
            });

            // 设置 DFU 进度回调
            dfu.setListener(new DfuProgressCallback() {
                // The start notice is {type: "start", msg}, posted like the logs.
                @Override
                public void onDfuStart() {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "start");
                            obj.put("msg", "DFU 升级开始");
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            dfuCallback.invokeAndKeepAlive("{\"type\":\"start\",\"msg\":\"DFU 升级开始\"}");
                        }
                    });
                }

                @Override
                public void onDfuProgress(int percent) {
                    if (dfuCallback == null) return;
                    mainHandler.post(() -> {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "progress");
                            obj.put("progress", percent);
                            dfuCallback.invokeAndKeepAlive(obj.toString());
                        } catch (Exception e) {
                            dfuCallback.invokeAndKeepAlive("{\"type\":\"progress\",\"progress\":" + percent + "}");
                        }
                    });
                }

                @Override
                public void onDfuComplete() {
                    // DFU 完成后重置标志
                    isDfuUpdating = false;
                    mainHandler.post(() -> {
                        closeFirmwareStreamQuietly();
                        if (dfuCallback != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("type", "complete");
                                obj.put("msg", "DFU 升级完成");
                                dfuCallback.invoke(obj.toString());
                            } catch (Exception e) {
                                dfuCallback.invoke("{\"type\":\"complete\",\"msg\":\"DFU 升级完成\"}");
                            }
                        }
                    });
                }

                @Override
                public void onDfuError(String msg, Error error) {
                    // DFU 出错后重置标志
                    isDfuUpdating = false;
                    mainHandler.post(() -> {
                        closeFirmwareStreamQuietly();
                        if (dfuCallback != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("type", "error");
                                obj.put("msg", msg != null ? msg : "");
                                if (error != null) {
                                    obj.put("err", error.getMessage());
                                }
                                dfuCallback.invoke(obj.toString());
                            } catch (Exception e) {
                                dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"DFU 升级失败: " + (msg != null ? msg : "") + "\"}");
                            }
                        }
                    });
                }
            });

            return dfu;
        } catch (Exception e) {
            if (dfuCallback != null) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "error");
                    obj.put("msg", "EasyDfu2 实例化失败：" + e.getMessage());
                    dfuCallback.invoke(obj.toString());
                } catch (Exception ex) {
                    dfuCallback.invoke("{\"type\":\"error\",\"msg\":\"EasyDfu2 实例化失败：" + e.getMessage() + "\"}");
                }
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nulling the field makes repeated calls harmless. The completion, error and failure paths can
     * all call it for the same stream.
     */
    private void closeFirmwareStreamQuietly() {
        if (currentFirmwareStream != null) {
            try {
                currentFirmwareStream.close();
            } catch (Exception ignored) {}
            currentFirmwareStream = null;
        }
    }

    @UniJSMethod(uiThread = true)
    public void onDeviceMeasureResult(UniJSCallback callback) {
        if (bleConnectHelper == null) {
            if (callback != null) {
                callback.invoke("bleConnectHelper 未初始化");
            }
            return;
        }
        // Every result pushed by the helper is converted and sent with keep-alive, so one
        // registration reports every later measurement, including those fetched by the poll
        // runnable.
        bleConnectHelper.listenHandleTestResult(new BleCallBack<HandleTestResultBean>() {
            @Override
            public void result(HandleTestResultBean handleTestResultBean) {
                if (callback == null) {
                    return;
                }
                // The payload is built on the helper's callback thread, and only the delivery is
                // posted to the main looper.
                JSONObject payload = buildMeasureResultPayload(handleTestResultBean);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invokeAndKeepAlive(payload);
                    }
                });
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void startDeviceMeasure(JSONObject options, UniJSCallback callback) {
        // Without a connected helper the measurement state is left untouched and polling is not
        // started.
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接，请先连接设备");
            }
            return;
        }
        // Options without a type start type 0. Negative types are clamped to 0 by getMeasureType.
        int type = getMeasureType(options, 0);
        try {
            // Set before the command so the poll runnable sees an active type when it first runs 3
            // s later.
            activeMeasureType = type;
            // Cancels any pending poll so restarting a measurement keeps a single polling chain
            // instead of two.
            mainHandler.removeCallbacks(measureResultPollRunnable);
            // The second argument is 1 to start, while stopDeviceMeasure sends 0 for the same
            // type.
            bleConnectHelper.setHandleTest(type, 1);
            mainHandler.postDelayed(measureResultPollRunnable, 3000);
            if (callback != null) {
                JSONObject payload = new JSONObject();
                payload.put("success", true);
                payload.put("type", type);
                payload.put("msg", "手动测量已开始");
                callback.invoke(payload);
            }
        } catch (Exception e) {
            // Failure resets the measurement state so no polling continues for a command that did
            // not go out.
            activeMeasureType = -1;
            mainHandler.removeCallbacks(measureResultPollRunnable);
            if (callback != null) {
                callback.invoke("手动测量开始失败: " + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopDeviceMeasure(JSONObject options, UniJSCallback callback) {
        // The type comes from the options, else the active measurement, else 0. With type 2 active
        // and no type option, stop is sent for 2.
        int type = getMeasureType(options, activeMeasureType >= 0 ? activeMeasureType : 0);
        activeMeasureType = -1;
        // Polling stops before the connection check, so even a call made while disconnected ends
        // the local polling.
        mainHandler.removeCallbacks(measureResultPollRunnable);
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接，请先连接设备");
            }
            return;
        }
        try {
            // Only the command dispatch is confirmed. Any result still arrives through
            // onDeviceMeasureResult.
            bleConnectHelper.setHandleTest(type, 0);
            if (callback != null) {
                JSONObject payload = new JSONObject();
                payload.put("success", true);
                payload.put("type", type);
                payload.put("msg", "手动测量已停止");
                callback.invoke(payload);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke("手动测量停止失败: " + e.getMessage());
            }
        }
    }

    /**
     * Negative values clamp to 0, so -3 becomes 0. The default applies only when the key is
     * absent.
     */
    private int getMeasureType(JSONObject options, int defaultType) {
        if (options != null && options.containsKey("type")) {
            return Math.max(0, options.getIntValue("type"));
        }
        return defaultType;
    }

    /**
     * Accepts a reading either scaled by ten or whole, with inclusive bounds, and checks value
     * before extValue. Examples: 365 gives 36.5; 37 gives 37.0; value 0 with extValue 362 gives
     * 36.2; 500 and 50 give null.
     */
    private Double normalizedTemperatureValue(int value, int extValue) {
        if (value >= 300 && value <= 450) {
            return value / 10.0d;
        }
        if (value >= 30 && value <= 45) {
            return (double) value;
        }
        if (extValue >= 300 && extValue <= 450) {
            return extValue / 10.0d;
        }
        if (extValue >= 30 && extValue <= 45) {
            return (double) extValue;
        }
        return null;
    }

    /**
     * Every payload carries the generic fields, and known types add named fields on top. A null
     * bean yields an empty object.
     */
    private JSONObject buildMeasureResultPayload(HandleTestResultBean bean) {
        JSONObject payload = new JSONObject();
        if (bean == null) {
            return payload;
        }
        int type = bean.getType();
        int data = bean.getData();
        int extData = bean.getExtData();
        // Each generic field appears under two keys (result/status, data1/data, data2/extData,
        // time/timestamp), so front ends using either name read the same value.
        payload.put("type", type);
        payload.put("result", bean.getStatus());
        payload.put("status", bean.getStatus());
        payload.put("data1", data);
        payload.put("data", data);
        payload.put("data2", extData);
        payload.put("extData", extData);
        payload.put("time", bean.getTimestamp());
        payload.put("timestamp", bean.getTimestamp());

        // Types 0 to 6 add named fields, and any other type keeps only the generic fields. For
        // example, type 2 with data 120 and extData 80 adds bloodHighPressure 120 and
        // bloodLowPressure 80.
        switch (type) {
            case 0:
                payload.put("heartRate", data);
                break;
            case 1:
                payload.put("bloodoxygen", data);
                payload.put("bloodOxygen", data);
                break;
            case 2:
                payload.put("bloodHighPressure", data);
                payload.put("bloodLowPressure", extData);
                break;
            case 3:
                payload.put("bodyTemperatureRaw", data);
                // The raw value is always included. The normalized temperature is added only when
                // one of the two readings falls inside an accepted range.
                Double bodyTemp = normalizedTemperatureValue(data, extData);
                if (bodyTemp != null) {
                    payload.put("bodyTemperature", bodyTemp);
                }
                break;
            case 4:
                payload.put("ambientTemperatureRaw", data);
                Double ambientTemp = normalizedTemperatureValue(data, extData);
                if (ambientTemp != null) {
                    payload.put("ambientTemperature", ambientTemp);
                }
                break;
            case 5:
                payload.put("hrv", data);
                break;
            case 6:
                payload.put("pressure", data);
                break;
            default:
                break;
        }
        return payload;
    }

    @UniJSMethod(uiThread = true)
    public void setAutoTestConfig(JSONObject options, UniJSCallback callback) {
        // Types 0 to 5 pass through unchanged, 10 becomes 143, and anything else becomes 0. For
        // example, type 7 is sent as 0.
        int type = options.getInteger("type");
        int mappedType;
        switch (type) {
            case 0:
                mappedType = 0;
                break;
            case 1:
                mappedType = 1;
                break;
            case 2:
                mappedType = 2;
                break;
            case 3:
                mappedType = 3;
                break;
            case 4:
                mappedType = 4;
                break;
            case 5:
                mappedType = 5;
                break;
            case 10:
                mappedType = 143;
                break;
            default:
                mappedType = 0;
                break;
        }

        boolean enabled = options.getBoolean("enabled");
        int enableFlag = enabled ? 1 : 0;
        // A missing interval reads as 0 through getIntValue.
        int interval = options.getIntValue("interval");

        // The options are parsed before this check, so a disconnected device still gets its
        // options read first.
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            callback.invoke("设备未连接，请先连接设备");
            return;
        }

        AutoTestConfig config = new AutoTestConfig(mappedType, enableFlag, interval);

        try {
            // Success sends no reply. The callback is invoked only when the helper throws.
            bleConnectHelper.setAutoTestConfig(config);
        } catch (Exception e) {
            callback.invoke("自动测试配置设置失败");
        }
    }

    @UniJSMethod(uiThread = true)
    public void systemFormat(JSONObject options, UniJSCallback callback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            callback.invoke("设备未连接，请先连接设备");
            return;
        }
        // The options argument is ignored. The reply only confirms the command was handed to the
        // helper, not that the device acted on it.
        bleConnectHelper.setSystemCmd(SystemCmd.INSTANCE.getSYSTEM_FORMAT());
        callback.invoke("系统格式化命令已发送");
    }

    @UniJSMethod(uiThread = true)
    public void systemReboot(JSONObject options, UniJSCallback callback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            callback.invoke("设备未连接，请先连接设备");
            return;
        }
        // Sends the SYSTEM_BOOT command and confirms dispatch only.
        bleConnectHelper.setSystemCmd(SystemCmd.INSTANCE.getSYSTEM_BOOT());
        callback.invoke("系统重启命令已发送");
    }

    @UniJSMethod(uiThread = true)
    public void setTemperatureSystem(JSONObject options, UniJSCallback callback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接");
            }
            return;
        }
        // The value is passed to the helper without range checking, and the reply echoes it back.
        int system = options.getInteger("system");
        bleConnectHelper.setTemperatureSystem(system);
        if (callback != null) {
            callback.invoke("温度制式设置成功: " + system);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setHourSystem(JSONObject options, UniJSCallback callback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接");
            }
            return;
        }
        // As with the temperature setting, the value is forwarded unchecked to setHourAndSystem
        // and echoed in the reply.
        int system = options.getInteger("system");
        bleConnectHelper.setHourAndSystem(system);
        if (callback != null) {
            callback.invoke("时间制式设置成功: " + system);
        }
    }

    @UniJSMethod(uiThread = true)
    public void syncDeviceTime(UniJSCallback callback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接");
            }
            return;
        }
        // The helper takes no argument here, and the reply only confirms that the request was
        // sent.
        bleConnectHelper.setDeviceTime();
        if (callback != null) {
            callback.invoke("时间同步已发送");
        }
    }

    @UniJSMethod(uiThread = true)
    public void getDeviceSoftwareVersion(UniJSCallback callback) {
        if (bleConnectHelper == null || !bleConnectHelper.isConnected()) {
            if (callback != null) {
                callback.invoke("设备未连接");
            }
            return;
        }
        // The version string is forwarded as received, including null, with a one-shot invoke.
        bleConnectHelper.getDeviceSoftWareVersion(new BleCallBack<String>() {
            @Override
            public void result(String version) {
                if (callback != null) {
                    callback.invoke(version);
                }
            }
        });
    }
}
