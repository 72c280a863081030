/*
 * Bridges a Bluetooth wearable SDK to uni-app JavaScript. Each exposed method checks for a client
 * or a live connection, sends one SDK command, and turns the SDK callbacks into {success,msg,...}
 * JSON. The client, connection, device and cached battery level are shared fields. connect must
 * therefore run before any method that goes through requireConnection, and disconnect or a state-0
 * callback clears the connection. Measurement starters register listeners that stream events
 * through push. The one-shot queries swap in a temporary listener, reply once, pass later events
 * on to the stored listener, and fall back to a timeout posted on the main looper.
 */
package com.zennelin.yuanqibao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.crrepa.ble.CRPBleClient;
import com.crrepa.ble.conn.CRPBleConnection;
import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHrvInfo;
import com.crrepa.ble.conn.bean.CRPHistoryStressInfo;
import com.crrepa.ble.conn.bean.CRPHistoryTempInfo;
import com.crrepa.ble.conn.bean.CRPSleepChronotypeInfo;
import com.crrepa.ble.conn.bean.CRPSleepDetailsInfo;
import com.crrepa.ble.conn.bean.CRPSleepInfo;
import com.crrepa.ble.conn.bean.CRPStepsDetailsInfo;
import com.crrepa.ble.conn.bean.CRPStepsInfo;
import com.crrepa.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPTimingHrvInfo;
import com.crrepa.ble.conn.callback.CRPFirmwareVersionCallback;
import com.crrepa.ble.conn.callback.CRPHardwareCheckCallback;
import com.crrepa.ble.conn.callback.CRPShutDownCallback;
import com.crrepa.ble.conn.listener.CRPBatteryListener;
import com.crrepa.ble.conn.listener.CRPBleConnectionStateListener;
import com.crrepa.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.crrepa.ble.conn.listener.CRPBloodPressureChangeListener;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPHrvChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepsChangeListener;
import com.crrepa.ble.conn.listener.CRPStressChangeListener;
import com.crrepa.ble.conn.listener.CRPTempChangeListener;
import com.crrepa.ble.conn.listener.CRPWearStateChangeListener;
import com.crrepa.ble.conn.type.CRPHistoryDay;
import com.crrepa.ble.scan.CRPScanRecordParser;
import com.crrepa.ble.scan.bean.CRPScanDevice;
import com.crrepa.ble.scan.bean.CRPScanRecordInfo;
import com.crrepa.ble.scan.callback.CRPScanCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Map;

/**
 * CRP 手表 SDK 的 uni-app 原生插件。
 *
 * 暴露给 JS 的方法统一返回 {success,msg,...}：
 *  - 一次性结果走 reply（invoke）；
 *  - 扫描设备、连接状态、测量数据等持续结果走 push（invokeAndKeepAlive），
 *    多数带 event 字段区分事件类型。
 * 原生方法均以 uiThread=true 在 UI 线程调用。
 */
public class CRPBleModule extends UniModule {

    private static final String TAG = "[CRP-BleModule]";

    // BleClient 与连接在方法调用间共享，用成员变量持有。
    private CRPBleClient bleClient;
    /**
     * Set by connect and cleared by disconnect or by a state-0 callback for this same connection.
     * requireConnection fails with "device not connected" whenever it is null.
     */
    private CRPBleConnection bleConnection;
    /**
     * Filled by connect's lookup by MAC. isConnected reads it, and disconnect nulls it together
     * with the connection.
     */
    private CRPBleDevice bleDevice;
    /** 最近一次查到的电量（0~100），-1 表示尚未查到。 */
    private volatile int lastBatteryPct = -1;
    private final JSONObject lastVital = new JSONObject();
    // The listeners of listenSteps, listenSleep, startHrv and startStress. The one-shot queries
    // that replace them keep their own answer and pass the other events on to them.
    private CRPStepsChangeListener stepsListener;
    private CRPSleepChangeListener sleepListener;
    private CRPHrvChangeListener hrvListener;
    private CRPStressChangeListener stressListener;

    static {
        // Runs once when the class is loaded, so the log shows the plugin class was found before
        // any module instance exists.
        Log.i("CRP", "plugin class loaded: " + CRPBleModule.class.getName());
    }

    /** 进程级共享的 client，由 initWithApplication 预先创建。 */
    private static CRPBleClient appBleClient = null;

    /**
     * 提前创建全局共享的 CRPBleClient，后续 initialize() / 扫描 / connect 优先复用这一实例。
     */
    public static void initWithApplication(Context appContext) {
        // Any Throwable, Errors included, is only logged. appBleClient then stays null and
        // requireClient creates a client of its own.
        try {
            // Creates the shared client at most once per process. Calls made when a client already
            // exists, or with a null context, do nothing.
            if (appBleClient == null && appContext != null) {
                // getApplicationContext ties the client to the process-wide context rather than to
                // whatever context the caller passed in.
                appBleClient = CRPBleClient.create(appContext.getApplicationContext());
                Log.i("CRP", "CRPBleClient created @Application: " + (appBleClient != null));
            }
        } catch (Throwable t) {
            Log.e("CRP", "initWithApplication 失败: " + t);
        }
    }

    /**
     * 把设备原始电量规范为 0~100 百分比：
     *  - raw<0：按 0；
     *  - raw<=100：视为百分比直接用；
     *  - raw>100：按十分位 ÷10 四舍五入，并夹在 100 以内。
     */
    private int normalizeBattery(int raw) {
        // Examples: -5 gives 0, 87 stays 87, and 873 goes on to the tenths branch below.
        if (raw < 0) return 0;
        if (raw <= 100) return raw;
        // Example: 873 / 10f = 87.3, which rounds to 87. 1006 gives 100.6, which rounds to 101 and
        // is then lowered to 100 by the min below.
        int pct = Math.round(raw / 10f);
        Log.w("CRP", "onBattery 原始值 " + raw + " 超出 0~100，按十分位换算为 " + pct + "%");
        return Math.min(100, pct);
    }

    /**
     * Returns the uni-app instance's application context, or null when the instance or its context
     * is missing or throws. requireClient treats null as a failure.
     */
    private Context appContext() {
        try {
            Context c = mUniSDKInstance.getContext();
            return c != null ? c.getApplicationContext() : null;
        } catch (Throwable t) { return null; }
    }

    // ===== 小工具 =====

    private static JSONObject ok(String msg) {
        // Base of every success result. A null msg becomes "", so JS always receives a string;
        // callers add data, event and other keys afterwards.
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("msg", msg == null ? "" : msg);
        return o;
    }

    /**
     * Failure counterpart of ok. A null msg falls back to a generic "call failed" text.
     */
    private static JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("msg", msg == null ? "调用失败" : msg);
        return o;
    }

    /** 一次性返回，回调被框架消费一次。 */
    private static void reply(UniJSCallback cb, JSONObject data) {
        // invoke lets the framework consume the JS callback. After a reply, further pushes to the
        // same callback should not be relied on. A null callback is ignored.
        if (cb != null) cb.invoke(data);
    }

    /** 持续回调，回调不被释放，可多次推送（扫描设备 / 测量数据流）。 */
    private static void push(UniJSCallback cb, JSONObject data) {
        if (cb != null) cb.invokeAndKeepAlive(data);
    }

    /**
     * Returns the cached client, or fills bleClient from the shared appBleClient or from a fresh
     * create. Every failure path has already replied with fail, so callers only need to return on
     * null.
     */
    private CRPBleClient requireClient(UniJSCallback callback) {
        if (bleClient != null) return bleClient;
        Context ctx = appContext();
        if (ctx == null) {
            reply(callback, fail("Android context 不可用，无法初始化 SDK"));
            return null;
        }
        try {
            // 优先复用预先创建的共享 client，没有时再就地 create。
            if (appBleClient != null) {
                // The process-wide client is reused, so a client created in initWithApplication
                // serves scanning and connecting as well.
                bleClient = appBleClient;
            } else {
                bleClient = CRPBleClient.create(ctx);
            }
        } catch (Throwable t) {
            reply(callback, fail("初始化失败：" + t.getMessage()));
            return null;
        }
        // create can return null without throwing. bleClient then stays null, and the next call
        // tries again.
        if (bleClient == null) {
            reply(callback, fail("初始化失败：CRPBleClient.create 返回 null"));
            return null;
        }
        return bleClient;
    }

    /**
     * Checks only that a connection object exists, not that the link is up. On null it replies
     * with fail, and callers return at once.
     */
    private CRPBleConnection requireConnection(UniJSCallback callback) {
        if (bleConnection == null) {
            reply(callback, fail("设备未连接"));
            return null;
        }
        return bleConnection;
    }

    // ===== 初始化 / 状态 =====

    @UniJSMethod(uiThread = true)
    public void initialize(UniJSCallback callback) {
        // Calling initialize first is not required: each client-based method creates the client on
        // demand through requireClient.
        CRPBleClient client = requireClient(callback);
        if (client == null) return;
        Log.i("CRP", "initialize ok: btEnable=" + client.isBluetoothEnable());
        JSONObject res = ok("SDK 已就绪");
        res.put("bluetoothEnable", client.isBluetoothEnable());
        reply(callback, res);
    }

    @UniJSMethod(uiThread = true)
    public void isBluetoothEnable(JSONObject options, UniJSCallback callback) {
        CRPBleClient client = requireClient(callback);
        if (client == null) return;
        JSONObject res = ok("");
        // data carries the plain boolean from the SDK.
        res.put("data", client.isBluetoothEnable());
        reply(callback, res);
    }

    // ===== 扫描 =====

    @UniJSMethod(uiThread = true)
    public void startScan(JSONObject options, UniJSCallback callback) {
        CRPBleClient client = requireClient(callback);
        if (client == null) return;
        Log.i("CRP", "CRP scan start: btEnable=" + client.isBluetoothEnable());

        // Default scan period in milliseconds when no seconds option is given.
        long period = 10000L;
        // seconds is read as a Long and converted to ms. For example, seconds=5 gives 5000, and a
        // missing key keeps 10000.
        if (options != null && options.getLong("seconds") != null) {
            period = options.getLong("seconds") * 1000L;
        }

        try {
            Log.i("CRP", "CRP calling scanDevice(period=" + period + ")");
            // scanDevice reports each advertisement through onScanning and the end of the period
            // through onScanComplete. Both use push, so one JS callback keeps receiving device and
            // scanFinish events.
            boolean started = client.scanDevice(new CRPScanCallback() {
                @Override
                public void onScanning(CRPScanDevice bleDevice) {
                    // Null entries are dropped before any logging or parsing.
                    if (bleDevice == null) return;
                    Log.i("CRP", "onScanning name="
                            + (bleDevice.getDevice() == null ? "-" : bleDevice.getDevice().getName())
                            + " mac=" + (bleDevice.getDevice() == null ? "-" : bleDevice.getDevice().getAddress())
                            + " rssi=" + bleDevice.getRssi());
                    CRPScanRecordInfo info = null;
                    // A record that fails to parse is only logged. info stays null, and the device
                    // is then filtered out below.
                    try {
                        info = CRPScanRecordParser.parseScanRecord(bleDevice.getScanRecord());
                    } catch (Throwable t) {
                        Log.w("CRP", "parseScanRecord 失败: " + t);
                    }
                    if (info != null) {
                        Log.i("CRP", "scanRecord firmwareType=" + info.getFirmwareType()
                                + " type=" + info.getType() + " chipId=" + info.getChipId()
                                + " color=" + info.getColor() + " size=" + info.getSize()
                                + " visable=" + info.isVisable());
                    }
                    // 只回传广播里能解析出 firmwareType/type/chipId 的设备，其余略过不展示。
                    boolean isRingDevice = info != null
                            && ((info.getFirmwareType() != null && info.getFirmwareType().length() > 0)
                                || info.getType() > 0 || info.getChipId() > 0);
                    // Example: a parsed record with firmwareType "", type 0 and chipId 0 fails all
                    // three checks and returns here without a push.
                    if (!isRingDevice) return;
                    JSONObject dev = new JSONObject();
                    // An exception while reading name or address is swallowed. The entry is still
                    // pushed with rssi and the parsed fields.
                    try {
                        if (bleDevice.getDevice() != null) {
                            dev.put("name", bleDevice.getDevice().getName());
                            dev.put("address", bleDevice.getDevice().getAddress());
                        }
                    } catch (Throwable ignore) {}
                    dev.put("rssi", bleDevice.getRssi());
                    // info is non-null here because isRingDevice required it.
                    if (info != null) {
                        if (info.getFirmwareType() != null) {
                            dev.put("firmwareType", info.getFirmwareType());
                        }
                        dev.put("type", info.getType());
                        dev.put("isVisable", info.isVisable());
                    }
                    JSONObject res = ok("");
                    res.put("event", "device");
                    res.put("data", dev);
                    push(callback, res);
                }

                @Override
                public void onScanComplete(List<CRPScanDevice> devices) {
                    Log.i("CRP", "CRP onScanComplete count="
                            + (devices == null ? 0 : devices.size()));
                    // data is an empty array and only the count of devices the SDK collected is
                    // sent. Each device already reached JS as its own device event.
                    JSONObject res = ok("扫描结束");
                    res.put("event", "scanFinish");
                    res.put("data", new JSONArray());
                    res.put("count", devices == null ? 0 : devices.size());
                    push(callback, res);
                }
            }, period);
            // false means the SDK refused to start the scan. reply ends the callback, so no device
            // events follow for this call.
            if (!started) {
                reply(callback, fail("扫描未能启动（可能蓝牙未开或权限不足）"));
                return;
            }
        } catch (Throwable t) {
            reply(callback, fail("扫描异常：" + t.getMessage()));
            return;
        }
        // 启动成功时不单独回确认结果，设备经持续回调 {event:'device',data:...} 推送给 JS。
    }

    @UniJSMethod(uiThread = true)
    public void stopScan(JSONObject options, UniJSCallback callback) {
        CRPBleClient client = requireClient(callback);
        if (client == null) return;
        try {
            // Results from the earlier startScan callback stop arriving. This call only confirms
            // the cancel.
            client.cancelScan();
            push(callback, ok("已停止扫描"));
        } catch (Throwable t) {
            reply(callback, fail("停止扫描失败：" + t.getMessage()));
        }
    }

    // ===== 连接 =====

    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback callback) {
        // 入口日志：记录收到的 connect 调用
        try {
            // Logging errors are swallowed so they can never block the connect itself.
            Log.i("CRP", "CRP connect entry address=" + (options == null ? "-" : String.valueOf(options.getString("address"))));
        } catch (Throwable ignore) {}
        CRPBleClient client = requireClient(callback);
        if (client == null) return;
        // A null options object and a missing or empty address are both refused before any SDK
        // call.
        String address = options == null ? null : options.getString("address");
        if (address == null || address.length() == 0) {
            reply(callback, fail("缺少 address 参数"));
            return;
        }
        try {
            // 按 mac 取设备，再 connect() 得连接对象。
            bleDevice = client.getBleDevice(address);
            // A failed lookup replies before the previous connection is touched, so an existing
            // connection stays open.
            if (bleDevice == null) {
                reply(callback, fail("未找到设备：" + address));
                return;
            }
            // The previous connection is closed before it is replaced, so only one stays open. Its
            // listener later sees a different bleConnection and does not null the new one.
            if (bleConnection != null) bleConnection.close();
            // connect() returns the connection object at once. The actual link state arrives later
            // through the state listener.
            bleConnection = bleDevice.connect();
            // The cached battery level belonged to the previous connection. Resetting it makes the
            // next queryBattery ask the device again.
            lastBatteryPct = -1;
            // Captures this particular connection so the state listener can tell whether it is
            // still the current one when state 0 arrives.
            final CRPBleConnection connection = bleConnection;
            if (bleConnection == null) {
                reply(callback, fail("连接对象创建失败"));
                return;
            }
            // 注册连接状态变化回调（持续推送给 JS）
            bleConnection.setConnectionStateListener(new CRPBleConnectionStateListener() {
                // Every state change is pushed on the same callback that receives the connect
                // confirmation, with the state in both data and state.
                @Override
                public void onConnectionStateChange(int connectionState) {
                    Log.i("CRP", "CRP connectionState=" + connectionState);

                    // 连上后查一次硬件检测能力表，只写日志。
                    if (connectionState == CRPBleConnectionStateListener.STATE_CONNECTED) {
                        // On connect the capability maps are only logged. Nothing from them is
                        // pushed to JS.
                        Log.i("CRP", "连上后再查硬件能力表");
                        try {
                            bleConnection.querySupportHardwareCheck(new CRPHardwareCheckCallback() {
                                @Override
                                public void onSupportHardwareCheck(Map<Integer, Boolean> check) {
                                    Log.i("CRP", "硬件能力表(支持查询) = " + check);
                                }

                                @Override
                                public void onHardwareCheckResult(Map<Integer, Boolean> check) {
                                    Log.i("CRP", "硬件检测结果(实际检测) = " + check);
                                }
                            });
                        } catch (Throwable t) {
                            Log.w("CRP", "querySupportHardwareCheck 失败: " + t);
                        }
                    }

                    // 断开（state==0）后关闭连接、释放 GATT，再次连接会新建 connection。
                    if (connectionState == CRPBleConnectionStateListener.STATE_DISCONNECTED && bleConnection == connection) {
                        // The connection is closed and nulled before state 0 is pushed. By the
                        // time JS sees it, every requireConnection call already fails with "device
                        // not connected". A connection that connect already replaced (and closed)
                        // only pushes its state 0.
                        try {
                            // Re-checked inside the try because the close below may throw. The
                            // assignment to null after the try runs either way.
                            if (bleConnection != null) {
                                bleConnection.close();
                                Log.i("CRP", "connection closed (GATT released)");
                            }
                        } catch (Throwable t) {
                            Log.e("CRP", "connection.close 失败: " + t);
                        }
                        // Runs even if close threw, so later requireConnection calls fail from now
                        // on.
                        bleConnection = null;
                    }

                    // Every state, including 0 after the cleanup above, reaches JS as the raw SDK
                    // integer with no mapping.
                    JSONObject res = ok("");
                    res.put("data", connectionState);
                    res.put("state", connectionState);
                    push(callback, res);
                }
            });

            // 连接对象创建后立即再查一次硬件能力表（不等 connectionState=2）
            try {
                // The same logging-only query as in the listener, sent as soon as the connection
                // object exists.
                bleConnection.querySupportHardwareCheck(new CRPHardwareCheckCallback() {
                    @Override
                    public void onSupportHardwareCheck(Map<Integer, Boolean> check) {
                        Log.i("CRP", "硬件能力表(支持查询) = " + check);
                    }

                    @Override
                    public void onHardwareCheckResult(Map<Integer, Boolean> check) {
                        Log.i("CRP", "硬件检测结果(实际检测) = " + check);
                    }
                });
            } catch (Throwable t) {
                Log.w("CRP", "querySupportHardwareCheck 失败: " + t);
            }

            // 连接结果经连接状态回调异步推送，这里只确认请求已发出。
            push(callback, ok("连接请求已发出"));
        } catch (Throwable t) {
            // Exceptions from the lookup, from closing the old connection or from connect() all
            // end the call with one fail reply.
            reply(callback, fail("连接异常：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject options, UniJSCallback callback) {
        // Works without a client or connection. Calling it twice just pushes the message again.
        try {
            // lastBatteryPct is left as is here. connect resets it when the next connection is
            // made.
            if (bleConnection != null) bleConnection.close();
            bleConnection = null;
            bleDevice = null;
            push(callback, ok("已断开"));
        } catch (Throwable t) {
            reply(callback, fail("断开失败：" + t.getMessage()));
        }
    }

    /** 当前是否已连上设备（读 bleDevice.isConnected()，无 BLE 操作）。 */
    @UniJSMethod(uiThread = true)
    public void isConnected(JSONObject options, UniJSCallback callback) {
        boolean connected = false;
        try {
            // Asks the SDK rather than checking bleConnection, so the answer reflects the device's
            // own link state. A missing device or a throw gives false.
            connected = bleDevice != null && bleDevice.isConnected();
        } catch (Throwable ignore) {}
        JSONObject res = ok("");
        res.put("data", connected);
        reply(callback, res);
    }

    // ===== 电量 =====

    @UniJSMethod(uiThread = true)
    public void queryBattery(JSONObject options, UniJSCallback callback) {
        // Needs a connection even for a cache hit, so after disconnect this always fails rather
        // than returning a stale level.
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;

        // 已有缓存直接即时返回，不再发查询。
        if (lastBatteryPct >= 0) {
            // Cache hit: answers at once with cached=true and sends nothing to the device. The
            // value stays until connect resets it to -1.
            JSONObject hit = ok("");
            hit.put("data", lastBatteryPct);
            hit.put("cached", true);
            Log.i("CRP", "onBattery(cached)=" + lastBatteryPct);
            reply(callback, hit);
            return;
        }

        // 每秒重发一次查询，直到首个电量回调（只 reply 一次）或 15 次后放弃。
        final int[] tries = {0};
        // One-element arrays let the anonymous listener and the Runnable share and update these
        // flags.
        final boolean[] done = {false};
        try {
            // Replaces any earlier battery listener on this connection. The first of onBattery or
            // onRealTimeBattery to fire sets done and replies, and later battery callbacks are
            // ignored.
            conn.setBatteryListener(new CRPBatteryListener() {
                @Override
                public void onBattery(int battery) {
                    if (done[0]) return;
                    done[0] = true;
                    // Raw values above 100 are treated as tenths. For example, raw 873 answers
                    // data 87 with raw 873.
                    int pct = normalizeBattery(battery);
                    // Caching lets later queryBattery calls answer from memory without a device
                    // round trip.
                    lastBatteryPct = pct;
                    JSONObject res = ok("");
                    res.put("data", pct);
                    res.put("raw", battery);
                    Log.i("CRP", "onBattery=" + pct + "（原始 " + battery + "，第 " + (tries[0] + 1) + " 次查询）");
                    reply(callback, res);
                }

                @Override
                public void onRealTimeBattery(int battery, int voltage) {
                    // Same single-answer guard as onBattery. This path also reports the voltage
                    // the SDK gives.
                    if (done[0]) return;
                    done[0] = true;
                    int pct = normalizeBattery(battery);
                    lastBatteryPct = pct;
                    Log.i("CRP", "onRealTimeBattery=" + pct + "%（原始 " + battery + "）/ " + voltage + "mv");
                    JSONObject res = ok("");
                    res.put("data", pct);
                    res.put("raw", battery);
                    res.put("voltage", voltage);
                    reply(callback, res);
                }
            });

            // Retries are scheduled on the main looper, the same thread that runs the exposed
            // methods.
            final Handler h = new Handler(Looper.getMainLooper());
            // Each run sends both queries and reschedules itself 1 s later until done is set. With
            // no answer, runs at about 0 s to 14 s send 15 rounds, and the run at about 15 s finds
            // tries=15 and fails.
            final Runnable probe = new Runnable() {
                @Override
                public void run() {
                    if (done[0]) return;
                    // Returning without postDelayed ends the retry loop.
                    if (tries[0] >= 15) {
                        Log.w("CRP", "电量查询 15 次仍无回调");
                        reply(callback, fail("设备未返回电量"));
                        return;
                    }
                    tries[0]++;
                    // Each query has its own try, so a throw from one still lets the other go out
                    // and the loop continue.
                    try {
                        conn.queryBattery();
                    } catch (Throwable t) {
                        Log.w("CRP", "queryBattery 异常: " + t);
                    }
                    try {
                        conn.queryRealTimeBattery();
                    } catch (Throwable t) {
                        Log.w("CRP", "queryRealTimeBattery 异常: " + t);
                    }
                    // Reposts this same Runnable, so one handler drives every retry for this call.
                    h.postDelayed(this, 1000);
                }
            };
            // post runs the first probe on a later turn of the main loop, after setBatteryListener
            // has returned.
            h.post(probe);
        } catch (Throwable t) {
            reply(callback, fail("查询电量失败：" + t.getMessage()));
        }
    }

    // ===== 佩戴状态 =====

    /** 注册佩戴状态变化监听（持续回调，data：true=佩戴 / false=未佩戴）。 */
    @UniJSMethod(uiThread = true)
    public void listenWearState(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Each change pushes only a boolean in data, with no event key, on the same callback
            // as the confirmation below.
            conn.setWearStateChangeListener(new CRPWearStateChangeListener() {
                @Override
                public void onWearStateChange(boolean isWear) {
                    JSONObject res = ok("");
                    res.put("data", isWear);
                    push(callback, res);
                }
            });
            push(callback, ok("已开始监听佩戴状态"));
        } catch (Throwable t) {
            reply(callback, fail("监听佩戴状态失败：" + t.getMessage()));
        }
    }

    // ===== 测量（仅实时心率） =====

    @UniJSMethod(uiThread = true)
    public void startMeasure(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        Log.i("CRP", "CRP startMeasure entry params=" + (options == null ? "null" : options.toJSONString()));
        // A missing options object or type key means heart. Any other type is refused before a
        // listener is registered.
        String type = options == null ? "heart" : options.getString("type");
        if (type == null) type = "heart";

        if (!"heart".equals(type)) {
            // 这里只支持心率
            reply(callback, fail("暂不支持该指标：" + type + "（M2 阶段接入）"));
            return;
        }
        // The listener streams each heart-rate callback with an event name: realtimeHeart and
        // heart via pushVital with a timestamp, historyHeart as a list, and timingInterval and
        // timingHeart as plain events.
        try {
            // 注册心率回调（持续推送给 JS）
            conn.setHeartRateChangeListener(new CRPHeartRateChangeListener() {
                @Override
                public void onTimingInterval(int interval) {
                    Log.i("CRP", "onTimingInterval 报回的间隔 = " + interval);
                    JSONObject res = ok("");
                    res.put("event", "timingInterval");
                    res.put("data", interval);
                    push(callback, res);
                }

                @Override
                public void onRealtimeHeartRate(int heartRate) {
                    // Live readings during measurement. Each one becomes a separate push with its
                    // own "at" time.
                    pushVital(callback, "realtimeHeart", heartRate);
                }

                @Override
                public void onHeartRate(int heartRate) {
                    pushVital(callback, "heart", heartRate);
                }

                @Override
                public void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> heartRates) {
                    // 历史心率：每条一个采样点（rawTime、hr）
                    JSONArray list = new JSONArray();
                    if (heartRates != null) {
                        // Null samples are skipped. An empty or null list still pushes
                        // historyHeart with an empty array.
                        for (CRPHistoryHeartRateInfo h : heartRates) {
                            if (h == null) continue;
                            JSONObject o = new JSONObject();
                            o.put("rawTime", h.getRawTime());
                            o.put("hr", h.getHr());
                            list.add(o);
                        }
                    }
                    JSONObject res = ok("");
                    res.put("event", "historyHeart");
                    res.put("data", list);
                    push(callback, res);
                }

                @Override
                public void onTimingHeartRate(CRPHeartRateInfo heartRateInfo) {
                    // 定时心率：只推占位事件，不带数据
                    JSONObject res = ok("");
                    // Only the event name is sent. The heartRateInfo argument is not read.
                    res.put("event", "timingHeart");
                    push(callback, res);
                }
            });
            Log.i("CRP", "CRP calling startMeasureHeartRate()");
            // If this throws, the listener stays registered and JS receives fail instead of the
            // confirmation.
            conn.startMeasureHeartRate();
            Log.i("CRP", "CRP startMeasureHeartRate() returned");
            push(callback, ok("已开始心率测量"));
        } catch (Throwable t) {
            reply(callback, fail("开始测量失败：" + t.getMessage()));
        }
    }

    /** 记录日志并持续推送某指标的一次读数（附时间戳）。 */
    private void pushVital(UniJSCallback callback, String tag, int value) {
        // at is the phone's clock in ms when the callback runs, not a time reported by the device.
        Log.i("CRP", "CRP vital " + tag + "=" + value);
        JSONObject res = ok("");
        res.put("event", tag);
        res.put("data", value);
        res.put("at", System.currentTimeMillis());
        push(callback, res);
    }

    @UniJSMethod(uiThread = true)
    public void stopMeasure(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Stops measurement but keeps the listener startMeasure set. History and timing heart
            // events still reach that callback.
            conn.stopMeasureHeartRate();
            push(callback, ok("已停止测量"));
        } catch (Throwable t) {
            reply(callback, fail("停止测量失败：" + t.getMessage()));
        }
    }

    // ===== 血压 =====

    @UniJSMethod(uiThread = true)
    public void startBloodPressure(JSONObject options, UniJSCallback callback) {
        Log.i("CRP", "CRP startBloodPressure entry");
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            Log.i("CRP", "BP: 即将注册 setBloodPressureListener");
            // Replaces any earlier blood-pressure listener. Each reading pushes systolic and
            // diastolic together in one data object.
            conn.setBloodPressureListener(new CRPBloodPressureChangeListener() {
                @Override
                public void onBloodPressureChange(int sbp, int dbp) {
                    // 一次回调同时给收缩压+舒张压，封装成对象
                    Log.i("CRP", "CRP vital bloodPressure=" + sbp + "/" + dbp);
                    JSONObject res = ok("");
                    res.put("event", "bloodPressure");
                    JSONObject data = new JSONObject();
                    data.put("systolic", sbp);
                    data.put("diastolic", dbp);
                    res.put("data", data);
                    push(callback, res);
                }
            });
            // The listener is set first, so readings that follow the start command have somewhere
            // to go.
            conn.startMeasureBloodPressure();
            Log.i("CRP", "CRP calling startMeasureBloodPressure()");
            push(callback, ok("已开始血压测量"));
        } catch (Throwable t) {
            reply(callback, fail("开始血压测量失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopBloodPressure(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Answers through reply, which consumes this callback. The readings keep flowing on
            // startBloodPressure's callback.
            conn.stopMeasureBloodPressure();
            reply(callback, ok("已停止血压测量"));
        } catch (Throwable t) {
            reply(callback, fail("停止血压测量失败：" + t.getMessage()));
        }
    }

    // ===== 工具指令 =====

    @UniJSMethod(uiThread = true)
    public void syncDeviceTime(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // syncTime takes no arguments. What time the device receives is left to the SDK.
            conn.syncTime();
            Log.i("CRP", "syncTime() 已调用");
            reply(callback, ok("已同步设备时间"));
        } catch (Throwable t) {
            reply(callback, fail("同步时间失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void unbindDevice(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // bleConnection stays set after removeBond. Only disconnect or a state-0 callback
            // clears it.
            conn.removeBond();
            Log.i("CRP", "removeBond() 已调用");
            reply(callback, ok("已解除配对"));
        } catch (Throwable t) {
            reply(callback, fail("解绑失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void resetDevice(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Success is reported as soon as reset() returns, not when the device finishes.
            conn.reset();
            Log.i("CRP", "reset() 已调用");
            reply(callback, ok("已重置设备"));
        } catch (Throwable t) {
            reply(callback, fail("重置失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void restartDevice(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Answers as soon as restart() returns. Any disconnect that follows reaches JS through
            // connect's state listener.
            conn.restart();
            Log.i("CRP", "restart() 已调用");
            reply(callback, ok("设备正在重启"));
        } catch (Throwable t) {
            reply(callback, fail("重启失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void shutDownDevice(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Unlike the other device commands, this answers only from onSuccess. If the device
            // never confirms, the JS callback gets no answer.
            conn.shutDown(new CRPShutDownCallback() {
                @Override
                public void onSuccess() {
                    Log.i("CRP", "shutDown() onSuccess");
                    reply(callback, ok("设备已关机"));
                }
            });
            Log.i("CRP", "shutDown() 已调用（等待设备响应）");
        } catch (Throwable t) {
            reply(callback, fail("关机失败：" + t.getMessage()));
        }
    }

    // ===== 历史/定时心率 =====

    @UniJSMethod(uiThread = true)
    public void queryHistoryHeartRate(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // The list arrives through onHistoryHeartRate of the listener startMeasure registered,
            // as a historyHeart event on that callback. Without startMeasure, nothing here passes
            // it to JS.
            conn.queryHistoryHeartRate();
            push(callback, ok("历史心率查询已发出，结果经监听回调返回"));
        } catch (Throwable t) {
            reply(callback, fail("查询历史心率失败：" + t.getMessage()));
        }
    }

    /** 开启定时心率，minutes=间隔分钟（默认 30）。 */
    @UniJSMethod(uiThread = true)
    public void enableTimingHeartRate(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // getInteger checks that the key is present, and getIntValue reads it. A missing key gives
        // 30.
        int minutes = (options != null && options.getInteger("minutes") != null)
                ? options.getIntValue("minutes") : 30;
        try {
            conn.enableTimingHeartRate(minutes);
            Log.i("CRP", "enableTimingHeartRate(" + minutes + ") 已下发");
            push(callback, ok("定时心率已开启"));
        } catch (Throwable t) {
            reply(callback, fail("开启定时心率失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void disableTimingHeartRate(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            conn.disableTimingHeartRate();
            push(callback, ok("定时心率已关闭"));
        } catch (Throwable t) {
            reply(callback, fail("关闭定时心率失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void queryTimingHeartRateState(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // The answer comes back through an SDK listener, not through this callback. This call
            // only receives the sent confirmation.
            conn.queryTimingHeartRateState();
            push(callback, ok("定时心率状态查询已发出，结果经监听回调返回"));
        } catch (Throwable t) {
            reply(callback, fail("查询定时心率状态失败：" + t.getMessage()));
        }
    }

    // ===== 转换工具 =====

    /** 入参 daysAgo 转 CRPHistoryDay（夹在 0~14，失败时回 TODAY）。 */
    private static CRPHistoryDay dayOf(int daysAgo) {
        // Clamps to 0..14 before the byte cast, so the cast never wraps. For example, -3 gives 0,
        // 20 gives 14, and 2 asks getInstance for day 2.
        if (daysAgo < 0) daysAgo = 0;
        if (daysAgo > 14) daysAgo = 14;
        try {
            return CRPHistoryDay.getInstance((byte) daysAgo);
        } catch (Throwable t) {
            // A value getInstance rejects falls back to today rather than failing the query.
            return CRPHistoryDay.TODAY;
        }
    }

    /**
     * Returns an empty object for null info, so callers can still add daysAgo to it.
     */
    private static JSONObject stepsJson(CRPStepsInfo s) {
        JSONObject o = new JSONObject();
        if (s == null) return o;
        int dist = s.getDistance();
        int cal = s.getCalories();
        o.put("steps", s.getSteps());
        // distance ÷100、calories ÷1000 后四舍五入；原始值另存 *Raw
        o.put("distance", Math.round(dist / 100f));
        // Example: calories 45678 becomes 45.678, rounded to 46; distance 12345 above becomes
        // 123.45, rounded to 123. The raw values are kept alongside.
        o.put("calories", Math.round(cal / 1000f));
        o.put("distanceRaw", dist);
        o.put("caloriesRaw", cal);
        o.put("time", s.getTime());
        return o;
    }

    /**
     * Null info gives {}. Otherwise the totals and a details array are filled, with null detail
     * entries skipped.
     */
    private static JSONObject sleepJson(CRPSleepInfo s) {
        JSONObject o = new JSONObject();
        if (s == null) return o;
        o.put("totalTime", s.getTotalTime());
        o.put("deepTime", s.getDeepTime());
        o.put("lightTime", s.getLightTime());
        o.put("awakeTime", s.getAwakeTime());
        o.put("remTime", s.getRemTime());
        JSONArray details = new JSONArray();
        List<CRPSleepInfo.DetailBean> list = s.getDetails();
        if (list != null) {
            for (CRPSleepInfo.DetailBean d : list) {
                if (d == null) continue;
                JSONObject one = new JSONObject();
                one.put("startTime", d.getStartTime());
                one.put("endTime", d.getEndTime());
                one.put("totalTime", d.getTotalTime());
                one.put("type", d.getType());
                details.add(one);
            }
        }
        o.put("details", details);
        return o;
    }

    // ===== 血氧 startMeasureBloodOxygen + CRPBloodOxygenChangeListener =====

    @UniJSMethod(uiThread = true)
    public void startBloodOxygen(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Replaces any earlier blood-oxygen listener, and streams every event on this call's
            // callback.
            conn.setBloodOxygenChangeListener(new CRPBloodOxygenChangeListener() {
                // Uses the same event name as the heart-rate and HRV listeners. JS tells them
                // apart only by which callback receives it.
                @Override public void onTimingInterval(int minutes) { pushEvent(callback, "timingInterval", minutes); }

                // Live SpO2 readings go through pushVital under the event name spo2, with a phone
                // timestamp.
                @Override public void onBloodOxygen(int bloodOxygen) {
                    pushVital(callback, "spo2", bloodOxygen);
                }

                // Each entry maps the SDK getter getBo to the key spo2. Null entries are skipped.
                @Override public void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> list) {
                    JSONArray arr = new JSONArray();
                    if (list != null) {
                        for (CRPHistoryBloodOxygenInfo b : list) {
                            if (b == null) continue;
                            JSONObject o = new JSONObject();
                            o.put("rawTime", b.getRawTime());
                            o.put("spo2", b.getBo());
                            arr.add(o);
                        }
                    }
                    pushEvent(callback, "historySpo2", arr);
                }

                // Timing readings arrive as an event with no data key, since pushEvent drops null
                // data.
                @Override public void onTimingBloodOxygen(CRPTimingBloodOxygenInfo info) {
                    pushEvent(callback, "timingSpo2", null);
                }

                @Override public void onSupportSleepBloodOxygen(boolean support) {
                    pushEvent(callback, "supportSleepSpo2", support);
                }
            });
            // If starting throws, the listener set above stays in place and JS receives fail.
            conn.startMeasureBloodOxygen();
            push(callback, ok("已开始血氧测量"));
        } catch (Throwable t) {
            reply(callback, fail("开始血氧测量失败：" + t.getMessage()));
        }
    }

    /** 停止血氧测量。 */
    @UniJSMethod(uiThread = true)
    public void stopBloodOxygen(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Leaves the listener in place, so later history or timing events still stream to
            // startBloodOxygen's callback.
            conn.stopMeasureBloodOxygen();
            push(callback, ok("已停止血氧测量"));
        } catch (Throwable t) {
            reply(callback, fail("停止血氧测量失败：" + t.getMessage()));
        }
    }

    /** 开启定时血氧，interval=间隔。 */
    @UniJSMethod(uiThread = true)
    public void enableTimingBloodOxygen(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // Without options or an interval key the interval is 15.
        int interval = options == null || options.getInteger("interval") == null ? 15 : options.getIntValue("interval");
        try {
            // The interval is passed through unchecked. Zero or negative values go to the SDK as
            // they are.
            conn.enableTimingBloodOxygen(interval);
            Log.i("CRP", "enableTimingBloodOxygen(" + interval + ")");
            push(callback, ok("已开启定时血氧"));
        } catch (Throwable t) {
            reply(callback, fail("开启定时血氧失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void disableTimingBloodOxygen(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            conn.disableTimingBloodOxygen();
            reply(callback, ok("已关闭定时血氧"));
        } catch (Throwable t) {
            reply(callback, fail("关闭定时血氧失败：" + t.getMessage()));
        }
    }

    // ===== HRV：定时 enableTimingHrv/disableTimingHrv、历史 queryHistoryHrv =====

    /** 开启定时 HRV，interval=间隔。 */
    @UniJSMethod(uiThread = true)
    public void enableTimingHrv(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // As in enableTimingBloodOxygen, no options or no interval key gives 15.
        int interval = options == null || options.getInteger("interval") == null ? 15 : options.getIntValue("interval");
        try {
            // Same unchecked pass-through of the interval as for blood oxygen.
            conn.enableTimingHrv(interval);
            Log.i("CRP", "enableTimingHrv(" + interval + ")");
            push(callback, ok("已开启定时 HRV"));
        } catch (Throwable t) {
            reply(callback, fail("开启定时 HRV 失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void disableTimingHrv(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            conn.disableTimingHrv();
            reply(callback, ok("已关闭定时 HRV"));
        } catch (Throwable t) {
            reply(callback, fail("关闭定时 HRV 失败：" + t.getMessage()));
        }
    }

    // ===== 定时体温：enableTimingTemp/disableTimingTemp =====

    /** 开启定时体温（无间隔参数）。 */
    @UniJSMethod(uiThread = true)
    public void enableTimingTemp(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // The SDK call takes no interval, so any options are ignored.
            conn.enableTimingTemp();
            Log.i("CRP", "enableTimingTemp()");
            reply(callback, ok("已开启定时体温"));
        } catch (Throwable t) {
            reply(callback, fail("开启定时体温失败：" + t.getMessage()));
        }
    }

    /** 关闭定时体温。 */
    @UniJSMethod(uiThread = true)
    public void disableTimingTemp(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            conn.disableTimingTemp();
            reply(callback, ok("已关闭定时体温"));
        } catch (Throwable t) {
            reply(callback, fail("关闭定时体温失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void queryHistoryBloodOxygen(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // The list arrives as a historySpo2 event on startBloodOxygen's callback, if that
            // listener is registered.
            conn.queryHistoryBloodOxygen();
            push(callback, ok("历史血氧查询已发出"));
        } catch (Throwable t) {
            reply(callback, fail("查询历史血氧失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void startHrv(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Assigned inline, so hrvListener always refers to the listener startHrv set last. The
            // one-shot query below forwards to it.
            conn.setHrvChangeListener(hrvListener = new CRPHrvChangeListener() {
                @Override public void onHrv(int hrv) {
                    pushVital(callback, "hrv", hrv);
                }

                @Override public void onHistoryHrv(List<CRPHistoryHrvInfo> list) {
                    JSONArray arr = new JSONArray();
                    if (list != null) {
                        for (CRPHistoryHrvInfo h : list) {
                            if (h == null) continue;
                            JSONObject o = new JSONObject();
                            o.put("rawTime", h.getRawTime());
                            o.put("hrv", h.getHrv());
                            arr.add(o);
                        }
                    }
                    // Unlike queryHistoryHrv, this pushes every history list it receives, using
                    // the key rawTime for each entry.
                    pushEvent(callback, "historyHrv", arr);
                }

                @Override public void onTimingInterval(int minutes) { pushEvent(callback, "timingInterval", minutes); }

                @Override public void onTimingHrv(CRPTimingHrvInfo info) { pushEvent(callback, "timingHrv", null); }
            });
            // If starting throws, the listener and hrvListener stay set and JS receives fail.
            conn.startMeasureHrv();
            push(callback, ok("已开始 HRV 测量"));
        } catch (Throwable t) {
            reply(callback, fail("开始 HRV 测量失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopHrv(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // The HRV listener is not cleared. hrvListener still points at it for forwarding.
            conn.stopMeasureHrv();
            push(callback, ok("已停止 HRV 测量"));
        } catch (Throwable t) {
            reply(callback, fail("停止 HRV 测量失败：" + t.getMessage()));
        }
    }

    /** 查询 HRV 历史（结果经 HRV 监听 onHistoryHrv 异步回，单次返回）。 */
    @UniJSMethod(uiThread = true)
    public void queryHistoryHrv(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // The first onHistoryHrv and the 8 s timeout race on this flag. Whichever comes first
            // sets it and replies, and the other does nothing.
            final boolean[] done = {false};
            // This registers a new listener through the same setter that startHrv uses. The
            // listener here answers the first onHistoryHrv and passes the rest on to startHrv's.
            conn.setHrvChangeListener(new CRPHrvChangeListener() {
                // Non-history events pass on to startHrv's listener, so a running HRV stream keeps
                // working while this query waits.
                @Override public void onHrv(int hrv) { if (hrvListener != null) hrvListener.onHrv(hrv); }
                @Override public void onTimingInterval(int minutes) { if (hrvListener != null) hrvListener.onTimingInterval(minutes); }
                @Override public void onTimingHrv(CRPTimingHrvInfo info) { if (hrvListener != null) hrvListener.onTimingHrv(info); }
                @Override public void onHistoryHrv(List<CRPHistoryHrvInfo> list) {
                    // Once answered, later history lists are forwarded, so they reach startHrv's
                    // callback as historyHrv events.
                    if (done[0]) { if (hrvListener != null) hrvListener.onHistoryHrv(list); return; }
                    done[0] = true;
                    JSONArray arr = new JSONArray();
                    if (list != null) {
                        for (CRPHistoryHrvInfo h : list) {
                            if (h == null) continue;
                            JSONObject o = new JSONObject();
                            // The keys here are hrv and time, while startHrv's historyHrv event
                            // uses rawTime for the same getter.
                            o.put("hrv", h.getHrv());
                            o.put("time", h.getRawTime());
                            arr.add(o);
                        }
                    }
                    Log.i("CRP", "onHistoryHrv 条数=" + arr.size());
                    JSONObject res = ok("");
                    res.put("data", arr);
                    reply(callback, res);
                }
            });
            // The query is sent after the temporary listener is set, so the answer cannot arrive
            // before a listener exists.
            conn.queryHistoryHrv();
            // 兜底超时，避免回调永不返回
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The temporary listener stays registered after a timeout. Because done is then
                // true, later lists pass on to hrvListener.
                if (done[0]) return;
                done[0] = true;
                Log.w("CRP", "查询历史 HRV 8s 无回调");
                reply(callback, fail("查询历史 HRV 超时（设备未回调）"));
            }, 8000);
        } catch (Throwable t) {
            reply(callback, fail("查询历史 HRV 失败：" + t.getMessage()));
        }
    }

    // ===== 压力 =====

    /** 开始压力测量（startMeasureStress），结果走 setStressChangeListener。 */
    @UniJSMethod(uiThread = true)
    public void startStress(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Stored in stressListener so queryHistoryStress can forward live values and later
            // lists to it.
            conn.setStressChangeListener(stressListener = new CRPStressChangeListener() {
                @Override public void onStressChange(int stress) {
                    pushVital(callback, "stress", stress);
                }

                @Override public void onHistoryStressChange(List<CRPHistoryStressInfo> list) {
                    JSONArray arr = new JSONArray();
                    if (list != null) {
                        for (CRPHistoryStressInfo s : list) {
                            if (s == null) continue;
                            JSONObject o = new JSONObject();
                            // The date is sent as epoch ms and only when present. Entries without
                            // a date carry only the stress value.
                            if (s.getDate() != null) o.put("date", s.getDate().getTime());
                            o.put("stress", s.getStress());
                            arr.add(o);
                        }
                    }
                    pushEvent(callback, "historyStress", arr);
                }
            });
            conn.startMeasureStress();
            push(callback, ok("已开始压力测量"));
        } catch (Throwable t) {
            reply(callback, fail("开始压力测量失败：" + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopStress(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            conn.stopMeasureStress();
            push(callback, ok("已停止压力测量"));
        } catch (Throwable t) {
            reply(callback, fail("停止压力测量失败：" + t.getMessage()));
        }
    }

    /**
     * 查询压力历史（queryHistoryStress）。结果经监听 onHistoryStressChange
     * 异步回。先 setStressChangeListener 再 query，单次拿结果。
     */
    @UniJSMethod(uiThread = true)
    public void queryHistoryStress(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            final boolean[] done = {false};
            // This uses the same setter as startStress. Only the first history list is answered;
            // live stress values and later lists go on to startStress's listener.
            conn.setStressChangeListener(new CRPStressChangeListener() {
                // Live values keep flowing to startStress's callback while the one-shot query is
                // waiting.
                @Override public void onStressChange(int stress) { if (stressListener != null) stressListener.onStressChange(stress); }
                @Override public void onHistoryStressChange(List<CRPHistoryStressInfo> list) {
                    // Lists after the first go to startStress's listener as historyStress events.
                    if (done[0]) { if (stressListener != null) stressListener.onHistoryStressChange(list); return; }
                    done[0] = true;
                    JSONArray arr = new JSONArray();
                    if (list != null) {
                        for (CRPHistoryStressInfo s : list) {
                            if (s == null) continue;
                            JSONObject o = new JSONObject();
                            // This answer uses the key time for the date, while startStress's
                            // event uses date.
                            o.put("stress", s.getStress());
                            if (s.getDate() != null) o.put("time", s.getDate().getTime());
                            arr.add(o);
                        }
                    }
                    Log.i("CRP", "onHistoryStressChange 条数=" + arr.size());
                    JSONObject res = ok("");
                    res.put("data", arr);
                    reply(callback, res);
                }
            });
            // Sent after the listener swap, so the first history list is the one answered here.
            conn.queryHistoryStress();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // If the answer came first this does nothing. Otherwise it replies with fail, and
                // later lists are forwarded.
                if (done[0]) return;
                done[0] = true;
                Log.w("CRP", "查询历史压力 8s 无回调");
                reply(callback, fail("查询历史压力超时（设备未回调）"));
            }, 8000);
        } catch (Throwable t) {
            reply(callback, fail("查询历史压力失败：" + t.getMessage()));
        }
    }

    // ===== 体温（listenTemperature：setTempChangeListener + 主动 queryHistoryTemp）=====

    /**
     * 注册体温监听（CRPTempChangeListener）：onTimingState 推定时开关状态，
     * onHistoryTempChange 推体温列表。注册后主动发一次 queryHistoryTemp(CRPHistoryDay.TODAY)。
     */
    @UniJSMethod(uiThread = true)
    public void listenTemperature(JSONObject options, UniJSCallback callback) {
        Log.i("CRP", "CRP listenTemperature entry");
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Not kept in a field, so no one-shot query forwards to it. queryHistoryTemp's results
            // reach JS only through this listener.
            conn.setTempChangeListener(new CRPTempChangeListener() {
                // Reports whether timed temperature is on as a boolean in data.
                @Override public void onTimingState(boolean enable) { pushEvent(callback, "timingTempState", enable); }

                @Override public void onHistoryTempChange(CRPHistoryTempInfo info) {
                    JSONArray arr = new JSONArray();
                    // The temperatures are pushed as the SDK's Float list without conversion.
                    // Missing info gives an empty array.
                    if (info != null && info.getTempList() != null) {
                        for (Float f : info.getTempList()) arr.add(f);
                    }
                    pushEvent(callback, "historyTemp", arr);
                }
            });
            // The confirmation is pushed before the query is sent.
            push(callback, ok("已开始监听体温"));
            // 主动拉一次当日体温历史
            try {
                // A failed query is only logged, and the listener stays active.
                conn.queryHistoryTemp(CRPHistoryDay.TODAY);
                Log.i("CRP", "CRP 主动查一次历史体温(TODAY)");
            } catch (Throwable t) {
                Log.w("CRP", "查询历史体温失败: " + t);
            }
        } catch (Throwable t) {
            reply(callback, fail("监听体温失败：" + t.getMessage()));
        }
    }

    /** 主动查询某天体温（daysAgo 0=今天，1=一天前…），结果经监听 onHistoryTempChange 回。 */
    @UniJSMethod(uiThread = true)
    public void queryHistoryTemp(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // A missing daysAgo means today. dayOf then clamps it, so 30 asks for day 14.
        int daysAgo = (options == null || options.getInteger("daysAgo") == null) ? 0 : options.getIntValue("daysAgo");
        try {
            // The answer comes only through listenTemperature's listener. Without it, no result
            // reaches JS.
            conn.queryHistoryTemp(dayOf(daysAgo));
            push(callback, ok("历史体温查询已发出"));
        } catch (Throwable t) {
            reply(callback, fail("查询历史体温失败：" + t.getMessage()));
        }
    }

    // ===== 睡眠（listenSleep：setSleepChangeListener 持久监听 + 多种 query）=====

    /**
     * 注册睡眠监听（CRPSleepChangeListener），推送全部睡眠回调：
     * 历史睡眠列表/历史睡眠/睡眠信息/睡眠详情/睡眠时型/睡眠结束。
     */
    @UniJSMethod(uiThread = true)
    public void listenSleep(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Stored in sleepListener so the one-shot sleep query can forward the events it does
            // not answer.
            conn.setSleepChangeListener(sleepListener = new CRPSleepChangeListener() {
                @Override public void onHistorySleepChange(CRPHistoryDay day, CRPSleepInfo info) {
                    JSONObject o = sleepJson(info);
                    // daysAgo is the ordinal of the day enum the SDK reports, the same convention
                    // dayOf uses when building a request.
                    if (day != null) o.put("daysAgo", day.ordinal());
                    pushEvent(callback, "sleep", o);
                }

                @Override public void onHistorySleepListChange(List<Long> list) {
                    JSONArray arr = new JSONArray();
                    // The Long values are passed on as they are.
                    if (list != null) for (Long l : list) arr.add(l);
                    pushEvent(callback, "sleepList", arr);
                }

                @Override public void onSleepDetails(CRPSleepDetailsInfo info) {
                    JSONObject o = new JSONObject();
                    if (info != null) {
                        o.put("id", info.getId());
                        o.put("sleepTime", info.getSleepTime());
                        o.put("sleepEfficiency", info.getSleepEfficiency());
                        o.put("score", info.getScore());
                        // Start and end are sent as epoch ms, each only when present.
                        if (info.getStartDate() != null) o.put("startAt", info.getStartDate().getTime());
                        if (info.getEndDate() != null) o.put("endAt", info.getEndDate().getTime());
                        // The sleep type is sent as its enum name string.
                        if (info.getType() != null) o.put("type", info.getType().name());
                    }
                    pushEvent(callback, "sleepDetails", o);
                }

                @Override public void onSleepInfo(CRPSleepInfo info) { pushEvent(callback, "sleepInfo", sleepJson(info)); }

                @Override public void onSleepChronotype(CRPSleepChronotypeInfo info) {
                    JSONObject o = new JSONObject();
                    if (info != null && info.getSleepChronotype() != null) {
                        // The chronotype and its confidence are set only when the chronotype
                        // itself is present. Otherwise the event carries {}.
                        o.put("chronotype", info.getSleepChronotype().name());
                        o.put("highConfidence", info.isHighConfidence());
                    }
                    pushEvent(callback, "sleepChronotype", o);
                }

                @Override public void onSleepEnd(boolean success) { pushEvent(callback, "sleepEnd", success); }
            });
            push(callback, ok("已开始监听睡眠"));
        } catch (Throwable t) {
            reply(callback, fail("监听睡眠失败：" + t.getMessage()));
        }
    }

    /** 查询睡眠记录列表（结果经监听 onHistorySleepListChange 回）。 */
    @UniJSMethod(uiThread = true)
    public void queryHistorySleepList(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Results reach JS as sleepList events through listenSleep's listener.
            conn.queryHistorySleepList();
            push(callback, ok("睡眠记录列表查询已发出"));
        } catch (Throwable t) {
            reply(callback, fail("查询睡眠列表失败：" + t.getMessage()));
        }
    }

    /**
     * 查询某天历史睡眠（入参 daysAgo→CRPHistoryDay，结果经监听 onHistorySleepChange 回）。
     * 单次：第一次 info 非 null 的回调即返回；info 为 null 的回调忽略、继续等待。
     * 8s 兜底超时，防回调永不来。
     */
    @UniJSMethod(uiThread = true)
    public void queryHistorySleep(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // A missing daysAgo means today. dayOf clamps other values to 0..14.
        int daysAgo = (options == null || options.getInteger("daysAgo") == null) ? 0 : options.getIntValue("daysAgo");
        try {
            final boolean[] done = {false};
            // Replaces listenSleep's registration for as long as this query lives, forwarding
            // every event it does not answer.
            conn.setSleepChangeListener(new CRPSleepChangeListener() {
                @Override public void onHistorySleepChange(CRPHistoryDay day, CRPSleepInfo info) {
                    // After the answer or the timeout, history callbacks go to listenSleep's
                    // listener, if one was registered.
                    if (done[0]) { if (sleepListener != null) sleepListener.onHistorySleepChange(day, info); return; }
                    // info 为 null 时忽略，继续等后续含数据的回调
                    if (info == null) {
                        Log.i("CRP", "onHistorySleepChange=null（忽略，继续等有效值）");
                        return;
                    }
                    // The first callback with non-null info wins. A null reply keeps the query
                    // open until data or the timeout arrives.
                    done[0] = true;
                    Log.i("CRP", "onHistorySleepChange total=" + info.getTotalTime()
                            + " deep=" + info.getDeepTime() + " light=" + info.getLightTime()
                            + " awake=" + info.getAwakeTime() + " rem=" + info.getRemTime());
                    JSONObject res = ok("");
                    // Same shape as listenSleep's sleep event, returned here through reply.
                    JSONObject o = sleepJson(info);
                    if (day != null) o.put("daysAgo", day.ordinal());
                    res.put("data", o);
                    reply(callback, res);
                }
                // The remaining callbacks always forward, whether or not the query is answered.
                @Override public void onHistorySleepListChange(List<Long> list) { if (sleepListener != null) sleepListener.onHistorySleepListChange(list); }
                @Override public void onSleepDetails(CRPSleepDetailsInfo info) { if (sleepListener != null) sleepListener.onSleepDetails(info); }
                @Override public void onSleepInfo(CRPSleepInfo info) { if (sleepListener != null) sleepListener.onSleepInfo(info); }
                @Override public void onSleepChronotype(CRPSleepChronotypeInfo info) { if (sleepListener != null) sleepListener.onSleepChronotype(info); }
                @Override public void onSleepEnd(boolean success) { if (sleepListener != null) sleepListener.onSleepEnd(success); }
            });
            // Example: daysAgo=1 sends day 1, and the answer carries daysAgo from the day the SDK
            // reports back.
            conn.queryHistorySleep(dayOf(daysAgo));
            // 兜底超时，防回调永不来
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The timeout only acts if no non-null info arrived within 8 s.
                if (done[0]) return;
                done[0] = true;
                Log.w("CRP", "查询睡眠 8s 无回调");
                reply(callback, fail("查询睡眠超时（设备未回调）"));
            }, 8000);
        } catch (Throwable t) {
            reply(callback, fail("查询睡眠失败：" + t.getMessage()));
        }
    }

    /** 查询某条睡眠详情（id 来自睡眠列表），结果经监听 onSleepDetails 回。 */
    @UniJSMethod(uiThread = true)
    public void querySleepDetails(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // A missing id sends 0 to the device.
        int id = (options == null || options.getInteger("id") == null) ? 0 : options.getIntValue("id");
        try {
            // The details come back as a sleepDetails event through listenSleep's listener.
            conn.querySleepDetails(id);
            push(callback, ok("睡眠详情查询已发出"));
        } catch (Throwable t) {
            reply(callback, fail("查询睡眠详情失败：" + t.getMessage()));
        }
    }

    /** 查询睡眠时型（结果经监听 onSleepChronotype 回）。 */
    @UniJSMethod(uiThread = true)
    public void querySleepChronotype(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Answered through onSleepChronotype of listenSleep's listener as a sleepChronotype
            // event.
            conn.querySleepChronotype();
            push(callback, ok("睡眠时型查询已发出"));
        } catch (Throwable t) {
            reply(callback, fail("查询睡眠时型失败：" + t.getMessage()));
        }
    }

    // ===== 运动/步数（listenSteps：setStepsChangeListener + 当日/历史查询）=====

    /**
     * 注册步数监听（CRPStepsChangeListener），持续推送：
     * onCurrentSteps、onHistorySteps(daysAgo,steps)、onHistoryStepsDetails(时间序列)。
     */
    @UniJSMethod(uiThread = true)
    public void listenSteps(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Stored in stepsListener, so each one-shot steps query can forward the events it does
            // not answer.
            conn.setStepsChangeListener(stepsListener = new CRPStepsChangeListener() {
                // stepsJson converts distance and calories, so these events carry both rounded and
                // raw values.
                @Override public void onCurrentSteps(CRPStepsInfo info) { pushEvent(callback, "currentSteps", stepsJson(info)); }

                @Override public void onHistorySteps(CRPHistoryDay day, CRPStepsInfo info) {
                    JSONObject o = stepsJson(info);
                    if (day != null) o.put("daysAgo", day.ordinal());
                    pushEvent(callback, "historySteps", o);
                }

                @Override public void onHistoryStepsDetails(CRPStepsDetailsInfo info) {
                    JSONArray arr = new JSONArray();
                    if (info != null && info.getStepsList() != null) {
                        // The bucket list is pushed as it is, null entries included.
                        for (Integer s : info.getStepsList()) arr.add(s);
                    }
                    pushEvent(callback, "historyStepsDetails", arr);
                }
            });
            push(callback, ok("已开始监听步数"));
        } catch (Throwable t) {
            reply(callback, fail("监听步数失败：" + t.getMessage()));
        }
    }

    /**
     * 查询当日步数（结果经监听 onCurrentSteps 回，封装为 stepsJson）。
     * 单次：第一次非 null 的 onCurrentSteps 即返回；6s 兜底超时。
     */
    @UniJSMethod(uiThread = true)
    public void queryCurrentSteps(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            final boolean[] done = {false};
            // Replaces listenSteps' listener until the query is answered or times out, then keeps
            // forwarding to it.
            conn.setStepsChangeListener(new CRPStepsChangeListener() {
                @Override public void onCurrentSteps(CRPStepsInfo info) {
                    // After the answer or the timeout, current-steps updates return to
                    // listenSteps' stream.
                    if (done[0]) { if (stepsListener != null) stepsListener.onCurrentSteps(info); return; }
                    // A null result is ignored, and the query keeps waiting for data or the
                    // timeout.
                    if (info == null) { Log.i("CRP", "onCurrentSteps=null（忽略，继续等有效值）"); return; }
                    done[0] = true;
                    Log.i("CRP", "onCurrentSteps=" + info.getSteps() + " 步 / " + info.getDistance() + "m / " + info.getCalories() + "kcal");
                    JSONObject res = ok("");
                    res.put("data", stepsJson(info));
                    reply(callback, res);
                }
                @Override public void onHistorySteps(CRPHistoryDay day, CRPStepsInfo info) { if (stepsListener != null) stepsListener.onHistorySteps(day, info); }
                @Override public void onHistoryStepsDetails(CRPStepsDetailsInfo info) { if (stepsListener != null) stepsListener.onHistoryStepsDetails(info); }
            });
            // Sent only after the temporary listener is in place.
            conn.queryCurrentSteps();
            // This query waits 6 s rather than the 8 s the other one-shot queries use.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (done[0]) return;
                done[0] = true;
                Log.w("CRP", "查询当日步数 6s 无回调");
                reply(callback, fail("查询当日步数超时（设备未回调）"));
            }, 6000);
        } catch (Throwable t) {
            reply(callback, fail("查询当日步数失败：" + t.getMessage()));
        }
    }

    /**
     * 查询某天历史步数（入参 daysAgo→CRPHistoryDay，结果经监听 onHistorySteps 回，封装为 stepsJson）。
     * 单次：仅当 info 非 null 才返回，null 忽略、继续等待；8s 兜底超时。
     */
    @UniJSMethod(uiThread = true)
    public void queryHistorySteps(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        int daysAgo = (options == null || options.getInteger("daysAgo") == null) ? 0 : options.getIntValue("daysAgo");
        try {
            final boolean[] done = {false};
            // Only onHistorySteps can answer. Current-steps and details events keep flowing to
            // listenSteps' listener.
            conn.setStepsChangeListener(new CRPStepsChangeListener() {
                @Override public void onHistorySteps(CRPHistoryDay day, CRPStepsInfo info) {
                    if (done[0]) { if (stepsListener != null) stepsListener.onHistorySteps(day, info); return; }
                    // Null info does not answer. The query waits for data or the 8 s timeout.
                    if (info == null) { Log.i("CRP", "onHistorySteps=null（忽略，继续等有效值）"); return; }
                    done[0] = true;
                    Log.i("CRP", "onHistorySteps daysAgo=" + (day == null ? "?" : day.ordinal())
                            + " steps=" + info.getSteps() + " dist=" + info.getDistance()
                            + " kcal=" + info.getCalories());
                    JSONObject res = ok("");
                    JSONObject o = stepsJson(info);
                    if (day != null) o.put("daysAgo", day.ordinal());
                    res.put("data", o);
                    reply(callback, res);
                }
                @Override public void onCurrentSteps(CRPStepsInfo info) { if (stepsListener != null) stepsListener.onCurrentSteps(info); }
                @Override public void onHistoryStepsDetails(CRPStepsDetailsInfo info) { if (stepsListener != null) stepsListener.onHistoryStepsDetails(info); }
            });
            // dayOf clamps the request, for example daysAgo 20 becomes 14.
            conn.queryHistorySteps(dayOf(daysAgo));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (done[0]) return;
                done[0] = true;
                Log.w("CRP", "查询历史步数 8s 无回调");
                reply(callback, fail("查询历史步数超时（设备未回调）"));
            }, 8000);
        } catch (Throwable t) {
            reply(callback, fail("查询历史步数失败：" + t.getMessage()));
        }
    }

    /**
     * 查询某天步数明细（时间序列，结果经监听 onHistoryStepsDetails 回）。
     * 首个非 null 的回调即返回 {daysAgo,steps:[各时段步数...],total}，null 忽略、继续等待；
     * 8s 兜底超时。
     */
    @UniJSMethod(uiThread = true)
    public void queryHistoryStepsDetails(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        // A missing daysAgo means today. This value is also the fallback for the answer's daysAgo.
        int daysAgo = (options != null && options.getInteger("daysAgo") != null) ? options.getIntValue("daysAgo") : 0;
        try {
            final boolean[] done = {false};
            // Only onHistoryStepsDetails answers. The other two events always forward to
            // listenSteps' listener.
            conn.setStepsChangeListener(new CRPStepsChangeListener() {
                @Override public void onHistoryStepsDetails(CRPStepsDetailsInfo info) {
                    if (done[0]) { if (stepsListener != null) stepsListener.onHistoryStepsDetails(info); return; }
                    if (info == null) { Log.i("CRP", "onHistoryStepsDetails=null（忽略，继续等有效值）"); return; }
                    done[0] = true;
                    JSONArray arr = new JSONArray();
                    int total = 0;
                    // The per-bucket list is both copied and summed in one pass.
                    List<Integer> list = info.getStepsList();
                    if (list != null) {
                        for (Integer s : list) {
                            // Null buckets are left out of both the array and the total.
                            if (s == null) continue;
                            int v = s;
                            arr.add(v);
                            // Example: the buckets [120, null, 300] give steps [120, 300] and
                            // total 420.
                            total += v;
                        }
                    }
                    Log.i("CRP", "onHistoryStepsDetails daysAgo=" + (info.getHistoryDay() == null ? "?" : info.getHistoryDay().ordinal())
                            + " buckets=" + arr.size() + " sum=" + total);
                    JSONObject o = new JSONObject();
                    // Uses the day the SDK reports and falls back to the requested daysAgo only
                    // when that is null.
                    o.put("daysAgo", info.getHistoryDay() == null ? daysAgo : info.getHistoryDay().ordinal());
                    o.put("steps", arr);
                    o.put("total", total);
                    JSONObject res = ok("");
                    res.put("data", o);
                    reply(callback, res);
                }
                @Override public void onHistorySteps(CRPHistoryDay day, CRPStepsInfo info) { if (stepsListener != null) stepsListener.onHistorySteps(day, info); }
                @Override public void onCurrentSteps(CRPStepsInfo info) { if (stepsListener != null) stepsListener.onCurrentSteps(info); }
            });
            conn.queryHistoryStepsDetails(dayOf(daysAgo));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (done[0]) return;
                done[0] = true;
                Log.w("CRP", "查询步数明细 8s 无回调");
                reply(callback, fail("查询步数明细超时（设备未回调）"));
            }, 8000);
        } catch (Throwable t) {
            reply(callback, fail("查询步数明细失败：" + t.getMessage()));
        }
    }

    // ===== 固件版本（queryFirmwareVersion + 回调）=====

    /** 查询固件版本（结果经 CRPFirmwareVersionCallback 回）。 */
    @UniJSMethod(uiThread = true)
    public void queryFirmwareVersion(JSONObject options, UniJSCallback callback) {
        CRPBleConnection conn = requireConnection(callback);
        if (conn == null) return;
        try {
            // Answers only from onVersion. With no timeout, a silent device leaves the JS callback
            // unanswered.
            conn.queryFirmwareVersion(new CRPFirmwareVersionCallback() {
                @Override public void onVersion(String version) {
                    JSONObject res = ok("");
                    res.put("data", version);
                    reply(callback, res);
                }
            });
        } catch (Throwable t) {
            reply(callback, fail("查询固件版本失败：" + t.getMessage()));
        }
    }

    /** 持续推送一个命名事件（data 可为 null）。 */
    private void pushEvent(UniJSCallback callback, String event, Object data) {
        // Shared by the streaming listeners. It always sends success=true with an empty msg.
        JSONObject res = ok("");
        res.put("event", event);
        // With null data the key is left out, so JS sees only success, msg and event.
        if (data != null) res.put("data", data);
        push(callback, res);
    }
}
