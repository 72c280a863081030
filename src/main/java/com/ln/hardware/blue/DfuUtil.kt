/*
 * Runs a firmware upgrade over BLE by moving a connected device into boot mode, finding it again
 * by a derived boot MAC address, and streaming a file to it with EasyDfu2. init must be called
 * first, because every lateinit field used later is set there. firmwareUpgrade records the file
 * and boot MAC, then asks the connect helper to switch to boot. On success, startScanBoot scans in
 * 5 s passes until mScanCallback sees the boot MAC, which calls startDfu. mIsScanning and
 * mIsDfuUpdating stop a second scan or DFU from starting, and every delay and retry runs on the IO
 * coroutine scope.
 */
package com.ln.hardware.blue

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import com.blankj.utilcode.util.ToastUtils
import com.goodix.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback
import com.goodix.ble.gr.toolbox.app.libfastdfu.EasyDfu2
import com.goodix.ble.libcomx.ILogger
import com.ln.hardware.blue.device.CBlueDevice
import com.ln.hardware.blue.device.YBlueDevice
import com.ln.hardware.blue.i.BlueListener
import com.ln.hardware.helper.BlueHelper
import com.vanzoo.ble.BleApplication
import com.vanzoo.ble.helper.BleConnectHelper
import com.vanzoo.ble.remote.BleCallBack

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DfuUtil {

    private lateinit var mContext: Context
    private lateinit var mBleConnectHelper: BleConnectHelper
    private var mIsDfuUpdating: Boolean = false
    private var mIsScanning: Boolean = false
    private lateinit var mBluetoothAdapter: BluetoothAdapter
    private lateinit var mDeviceName: String
    private lateinit var mMacAddress: String
    private lateinit var mBootMacAddress: String
    /**
     * Set by the scan callback when the boot device is found, and reused by the DFU retry after an
     * error.
     */
    internal var mBluetoothDevice: BluetoothDevice? = null
    private var mBleScanner: BluetoothLeScanner? = null
    private lateinit var mBluetoothManager: BluetoothManager
    private lateinit var mBlueUtil: BlueUtil
    private lateinit var mDfuProgressCallback: DfuProgressCallback
    /**
     * Runs on Dispatchers.IO, so the delayed scans and DFU retries start on a background thread,
     * not the caller's.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

     fun init(
        context: Context,
        blueListener: BlueListener,
        dfuProgressCallback: DfuProgressCallback
    ) {
        mContext = context
        mDfuProgressCallback=dfuProgressCallback
        // The !! throws NullPointerException here if the application has no connect helper, so
        // init fails before any field after this one is set.
        mBleConnectHelper = BleApplication.getBleConnectHelper()!!
        BlueHelper.init(context)

        // BlueUtil gets its own device filters plus the two boot-name filters for its scans
        // (startScanBle); startScanBoot builds its own filter list.
        mBlueUtil = BlueUtil(context, blueListener, YBlueDevice())
        mBlueUtil.addFilter(CBlueDevice())
        mBlueUtil.addFilter(YBlueDevice())
        var shxzBootScanFilter = ScanFilter.Builder().setDeviceName("HXZ_BOOT").build();
        mBlueUtil.addFilter(shxzBootScanFilter)
        var sRingBootScanFilter = ScanFilter.Builder().setDeviceName("RING_BOOT").build();
        mBlueUtil.addFilter(sRingBootScanFilter)
        mBluetoothManager = mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager;
    }

    fun connect(address:String){
        mBleConnectHelper.connection(address)
    }
    /**
     * Boot names keep the given MAC as is; for any other name, only the last byte is incremented,
     * with no carry. For example, AA:BB:CC:DD:EE:1A gives ...:EE:1B, and ...:EE:FF gives 256,
     * which wraps to ...:EE:00.
     */
    private fun updateBootMacAddress(deviceName:String,macAddress:String){
        mDeviceName=deviceName;
        mMacAddress=macAddress;
        if(mDeviceName=="RING_BOOT"||mDeviceName=="HXZ_BOOT"){
            mBootMacAddress=mMacAddress;
        }else {
            var lastMac = mMacAddress.substring(mMacAddress.lastIndexOf(":") + 1);
            // toInt(16) throws NumberFormatException if the last segment is not hex.
            var intBootMac: Int = lastMac.toInt(16) + 1;
            if (intBootMac == 256) {
                intBootMac = 0;
            }
            // Uppercased because the scan callback matches this string with case-sensitive ==.
            var endBootMac = "%02x".format(intBootMac).toUpperCase();
            var startBootMac = mMacAddress.substring(0, mMacAddress.lastIndexOf(":") + 1);
            mBootMacAddress = startBootMac + endBootMac;
        }
    }

    private fun isBleConnected() :Boolean {
        return if (mBleConnectHelper.isConnected) {
            true;
        } else {
            ToastUtils.showShort("连接已断开，请重新连接")
            false;
        };
    }

     fun firmwareUpgrade(device:BluetoothDevice,filepath: String){
         // A null device name becomes "", which takes the derived boot MAC branch.
         firmwareUpgrade(device.name ?: "",device.address,filepath);
     }

    private var mSelectFile = "";
    fun firmwareUpgrade(deviceName: String,macAddress:String,filepath: String){
        // The file path and boot MAC are stored before the connection check, so they are set even
        // when no switch is attempted.
        mSelectFile = filepath;
        updateBootMacAddress(deviceName,macAddress);
        if (isBleConnected()) {
            mBleConnectHelper.switchToBoot(object :BleCallBack<Boolean>{

                override fun result(data: Boolean) {
                    Log.i("yy","switch Boot status="+data)
                    // A false result is only logged: no scan and no retry follow.
                    if(data){
                        ToastUtils.showShort("切换boot成功,等待5s")
                        scope.launch {
                            delay(5000)
                            startScanBoot()
                        }
                    }
                }
            })
        }

    }

    /**
     * Kept as a field because stopScan must get the same callback instance that startScan was
     * given.
     */
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        //扫描结果回调
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result);
            Log.i("yy", "onScanResult-->result=" + result)
            // A null result or a device with another address never matches, so scanning continues.
            // The scan is stopped and the flag cleared before startDfu runs.
            if (result?.device?.address == mBootMacAddress) {//扫描到boot
                mBleScanner?.stopScan(this)//结束boot扫描
                mIsScanning = false;
                mBluetoothDevice = result?.device;
                startDfu(mBluetoothDevice)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.i("yy", "onScanFailed-->errorCode=" + errorCode)
        }

        override fun onBatchScanResults(results: List<ScanResult?>?) {
            super.onBatchScanResults(results)
            Log.i("yy", "onBatchScanResults-->results.size=" + results?.size)
        }
    }


    /**
     * Each pass scans for up to 5 s and then starts a new pass, with no limit on passes, until the
     * boot MAC is seen. The mIsScanning guard makes a call during an active pass do nothing.
     */
    internal fun startScanBoot() {
        Log.i("yy", "startScanBoot-->isScanning=" + mIsScanning)
        if (!mIsScanning) {
            mIsScanning = true;
            mBluetoothManager =
                mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = mBluetoothManager.adapter
            // Scanning only starts if the adapter already reports STATE_ON at this point; else the
            // boot scan is tried again later.
            if (mBluetoothAdapter.enable() && mBluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
                // The scanner is fetched only once and is reused by every later pass.
                if (mBleScanner == null) {
                    mBleScanner = mBluetoothAdapter.bluetoothLeScanner;
                }
                //开始扫描
                    //扫描模式
                val mScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                //过滤设备
                val mScanFilters: MutableList<ScanFilter> = ArrayList();

                // A result passes if it matches either name filter, and the callback then also
                // requires the boot MAC.
                var shxzBootScanFilter = ScanFilter.Builder().setDeviceName("HXZ_BOOT").build();
                mScanFilters.add(shxzBootScanFilter)
                var sRingBootScanFilter = ScanFilter.Builder().setDeviceName("RING_BOOT").build();
                mScanFilters.add(sRingBootScanFilter)

                mBleScanner?.startScan(mScanFilters,mScanSettings,mScanCallback)
                ToastUtils.showShort("开始扫描boot")
                // If no match has cleared mIsScanning after 5 s, this stops the current scan and
                // starts the next pass.
                scope.launch {
                    delay(5000)
                    if(mIsScanning) {
                        mBleScanner?.stopScan(mScanCallback)
                        mIsScanning=false;
                        startScanBoot()
                    }
                }
            } else {
                // Bluetooth is not on yet (it may still be turning on): look again in 5s.
                mIsScanning = false
                scope.launch {
                    delay(5000)
                    startScanBoot()
                }
            }

        }
    }


    fun startScanBle(time:Int){
        mBlueUtil.startScanBle(time)
    }

    /**
     * mIsDfuUpdating blocks a second DFU while one runs. It is cleared on complete, on error, and
     * when the file fails to open or read, so a later call can start again.
     */
    internal fun startDfu(bluetoothDevice: BluetoothDevice?) {
        Log.i("yy", "startDfu-->isDfuUpdating=" + mIsDfuUpdating)
        if (!mIsDfuUpdating) {
            mIsDfuUpdating = true
            val dfu = EasyDfu2()
            // Messages that are null are dropped, except by the overload with a Throwable, which
            // always logs.
            dfu.setLogger(object : ILogger {
                override fun v(tag: String?, msg: String?) {
                    msg?.let { Log.v(tag, it) }
                }

                override fun d(tag: String?, msg: String?) {
                    msg?.let { Log.d(tag, it) }
                }

                override fun i(tag: String?, msg: String?) {
                    msg?.let { Log.i(tag, it) }
                }

                override fun w(tag: String?, msg: String?) {
                    msg?.let { Log.w(tag, it) }
                }

                override fun e(tag: String?, msg: String?) {
                    msg?.let { Log.e(tag, it) }
                }

                override fun e(tag: String?, msg: String?, e: Throwable?) {
                    Log.e(tag, msg, e)
                }
            })
            dfu.setListener(object : DfuProgressCallback {
                override fun onDfuStart() {
                    Log.i("yy", "onDfuStart");
                    mDfuProgressCallback.onDfuStart();
                }

                override fun onDfuProgress(progress: Int) {
                    Log.i("yy", "onDfuProgress progress=" + progress);
                    mDfuProgressCallback.onDfuProgress(progress)
                }

                override fun onDfuComplete() {
                    Log.i("yy", "onDfuComplete");
                    mIsDfuUpdating = false
                    mDfuProgressCallback.onDfuComplete()
                }

                // The flag is cleared before the retry is scheduled so that the retried startDfu
                // passes its guard. The retry reopens mSelectFile 5 s later, and failures keep
                // retrying without limit.
                override fun onDfuError(msg: String?, error: Error?) {
                    Log.i("yy", "onDfuError msg=" + msg);
                    mIsDfuUpdating = false
                    scope.launch {
                        //出错后等待5s重试
                        delay(5000)
                        startDfu(mBluetoothDevice)
                    }
                    mDfuProgressCallback.onDfuError(msg, error)

                }
            })
            // The stream is closed in finally as soon as dfu.startDfu returns or throws.
            var inputStream: InputStream? = null
            try {
                inputStream = FileInputStream(mSelectFile)
                dfu.startDfu(mContext, bluetoothDevice, inputStream)
                Log.i("yy", "startDfu--> before inputStream.close()")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                mIsDfuUpdating = false
                mDfuProgressCallback.onDfuError(e.message, null)
            } catch (e: IOException) {
                e.printStackTrace()
                mIsDfuUpdating = false
                mDfuProgressCallback.onDfuError(e.message, null)
            } finally {
                inputStream?.close()
                Log.i("yy", "startDfu--> after inputStream.close()")
            }
        }
    }
}
