/*
 * Wraps BLE scanning, connecting and data exchange for one device kind and forwards every result
 * to a BlueListener. Scanning and CBlueDevice connections go through shared helpers from
 * BlueHelper, whose listeners are set in init. YBlueDevice connections open a raw GATT client
 * whose events arrive in gattCallback. For a PrimitiveBlueDevice, after service discovery the RX
 * characteristic's notifications are enabled and incoming bytes go through handleData, while
 * sendData writes to the TX characteristic. The bluetoothGatt field is set by the callback and
 * cleared on disconnect, so setupCharacteristics and sendData only work while a GATT connection is
 * up.
 */
package com.ln.hardware.blue

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.Build
import android.util.Log

import com.blankj.utilcode.util.ToastUtils
import com.ln.hardware.bean.BleDevice
import com.ln.hardware.blue.device.BlueDevice
import com.ln.hardware.blue.device.CBlueDevice
import com.ln.hardware.blue.device.PrimitiveBlueDevice
import com.ln.hardware.blue.device.YBlueDevice
import com.ln.hardware.blue.i.BlueData
import com.ln.hardware.blue.i.BlueFilter
import com.ln.hardware.blue.i.BlueListener
import com.ln.hardware.blue.i.BlueManage
import com.ln.hardware.blue.i.LnBlueMotionInfo
import com.ln.hardware.helper.BleScanHelper
import com.ln.hardware.helper.BlueHelper
import com.vanzoo.ble.bean.LastDataBean
import com.vanzoo.ble.helper.BleConnectHelper
import com.vanzoo.ble.remote.BleCallBack
import com.vanzoo.ble.remote.BleConnectionListener

import java.util.UUID

class BlueUtil(private val context: Context,
               val blueListener: BlueListener,
               private val blueDevice: BlueDevice) : BlueManage, BlueFilter, BlueData {
    private val TAG = "BluePrimitiveUtil"
    //需要扫描的蓝牙
    private val scanHelper: BleScanHelper
    private val blueConnect: BleConnectHelper
    /**
     * Written only by gattCallback, so it stays null until the first connection state change and
     * becomes null again after a disconnect.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    init {
        // The scan helper comes from BlueHelper, so its results and finish events are routed to
        // blueListener here.
        scanHelper = BlueHelper.blueScanHelper
        scanHelper.setOnScanListener(object : BleScanHelper.OnScanListener {
            override fun onNext(device: BleDevice) {
                blueListener.onScanning(device)
            }

            override fun onFinish() {
                blueListener.onFinishScan()
            }

        })



        // CBlueDevice connection events from the shared helper are mapped to
        // onConnection(true/false) here.
        blueConnect = BlueHelper.blueConnectHelper
        blueConnect.setBleConnectionListener(object : BleConnectionListener {
            override fun onConnectionSuccess() {
                blueListener.onConnection(true)
            }

            override fun onConnectionFail() {
                blueListener.onConnection(false)
            }

            override fun disConnection() {
                ToastUtils.showShort("断开连接")
                blueListener.onConnection(false)
            }

            // Service discovery through the helper only shows a toast and does not notify
            // blueListener.
            override fun discoveredServices() {
                ToastUtils.showShort("发现服务")

            }

        })



    }



    /**
     * Returns null when the device has no Bluetooth adapter or the adapter is turned off, and logs
     * which case applied.
     */
    @SuppressLint("MissingPermission")
    fun getDeviceByMacAddress(macAddress: String): BluetoothDevice? {
        // 获取蓝牙适配器
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: run {
            Log.d(TAG, "Bluetooth is not supported on this device.")
            return null
        }

        if (!bluetoothAdapter.isEnabled) {
            Log.w(TAG, "Bluetooth is not enabled.")
            return null
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning null.
        val device: BluetoothDevice? = bluetoothAdapter.getRemoteDevice(macAddress)

        if (device == null) {
            Log.w(TAG, "Device not found for MAC address: $macAddress")
        } else {
            Log.i(TAG, "Device found: ${device.name} (${device.address})")
        }

        return device
    }

    override fun startScanBle(time: Int) {
        scanHelper.startScanBle(time)
    }

    /**
     * With autoConnect set to true, the connection is made whenever the device comes into range.
     * The returned handle is not kept here, because bluetoothGatt is set from the callback
     * instead.
     */
    @SuppressLint("MissingPermission")
    override fun connectGatt(device: BluetoothDevice): BluetoothGatt? {
        return device.connectGatt(context, true, gattCallback)
    }

    @SuppressLint("MissingPermission")
    fun connect(address: String) {
        // A CBlueDevice connects through the helper by address, and a YBlueDevice through a raw
        // GATT client. Any other device kind does nothing.
        when (blueDevice) {
            is CBlueDevice -> {
                blueConnect.connection(address)
            }

            is YBlueDevice -> {
                // Returns quietly when there is no adapter or it is off, and blueListener gets no
                // onConnection call.
                val device = getDeviceByMacAddress(address) ?: return
                connectGatt(device)
            }

            else -> {
            }
        }
    }

    /**
     * Does nothing when no GATT connection is stored or the device is of another kind.
     */
    fun disConnection() {
        // A YBlueDevice's GATT is closed once onConnectionStateChange reports the disconnect.
        when (blueDevice) {
            is CBlueDevice -> {
                blueConnect.disConnection()
            }

            is YBlueDevice -> bluetoothGatt?.disconnect()
            else -> {
            }
        }

    }


    /**
     * Filter calls are passed unchanged to the shared scan helper.
     */
    override fun addFilterManufacturer(manufacturerId: Int) {
        scanHelper.addFilterManufacturer(manufacturerId)
    }

    override fun addFilter(blueDevice: BlueDevice) {
        scanHelper.addFilter(blueDevice)
    }

    override fun addFilter(scanFilter: ScanFilter) {
        scanHelper.addFilter(scanFilter)
    }

    /**
     * Android delivers these callbacks on a Bluetooth binder thread, not the main thread.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Stored on every state change so that setupCharacteristics and sendData use the
            // current handle (cleared again once it is disconnected).
            bluetoothGatt = gatt
            // Connecting and disconnecting states are ignored. Only a full connect starts
            // discovery, and only a full disconnect releases the client.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Connected to GATT server.")
                    // 连接成功后，可以开始服务发现
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "Disconnected from GATT server.")
                    // Closing ends auto-connect's reconnecting and releases the client.
                    gatt.close()
                    bluetoothGatt = null
                    blueListener.onConnection(false)

                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Success is reported only after service discovery and notification setup have been
            // requested. A failed discovery reports false but leaves the GATT connection open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered: GATT_SUCCESS")
                // 在发现服务后设置特征值通知
                setupCharacteristics()
                blueListener.onConnection(true)
            } else {
                blueListener.onConnection(false)

                Log.d(TAG, "onServicesDiscovered:$status")
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            // 处理特征值变化
            if (blueDevice is PrimitiveBlueDevice) {
                // A null characteristic or value is passed on as an empty array.
                val bs = characteristic?.value ?: ByteArray(0)
                // Whatever handleData passes to its callback is forwarded to blueListener as
                // received data.
                blueDevice.handleData(bs) { blueListener.onReceivedData(it) }
            }
        }

    }

    @SuppressLint("MissingPermission")
    private fun setupCharacteristics() {
        if (blueDevice is PrimitiveBlueDevice) {
            if (bluetoothGatt != null) {
                Log.d(TAG, "蓝牙 GATT")
                // 使用指定的蓝牙服务 UUID
                val service =
                    bluetoothGatt!!.getService(UUID.fromString(blueDevice.SERVICE_UUID))
                if (service != null) {
                    // 获取接收数据的特征值
                    val characteristic = service.getCharacteristic(UUID.fromString(blueDevice.RX_CHARACTERISTIC_UUID))
                    if (characteristic != null) {
                        // 启用特征值变化通知
                        bluetoothGatt!!.setCharacteristicNotification(characteristic, true)
                        val descriptor =
                            characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                        if (descriptor != null) {
                            // Android 13 and later take the value in the writeDescriptor call.
                            // Older versions need it set on the descriptor first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bluetoothGatt!!.writeDescriptor(
                                    descriptor,
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                )
                            } else {
                                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                bluetoothGatt!!.writeDescriptor(descriptor)
                            }
                        }
                    } else {
                        Log.d(TAG, "未找到 RX 特征值")
                    }
                } else {
                    Log.d(TAG, "未找到指定的服务")
                }
            } else {
                Log.d(TAG, "蓝牙 GATT 为空")
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun sendData(data: ByteArray) {
        if (blueDevice is PrimitiveBlueDevice) {
            // Returns before any write when there is no connection, no matching service or no TX
            // characteristic, and only logs the reason.
            if (bluetoothGatt == null) {
                Log.d(TAG, "蓝牙 GATT 为空")
                return
            }
            val service = bluetoothGatt?.getService(UUID.fromString(blueDevice.SERVICE_UUID))
            if (service == null) {
                Log.d(TAG, "未找到指定的服务")
                return
            }
            val characteristic = service.getCharacteristic(UUID.fromString(blueDevice.TX_CHARACTERISTIC_UUID))

            if (characteristic == null) {
                Log.d(TAG, "未找到指定的特征值")
                return
            }
            // Formats as signed decimals joined by ", ", so bytes 0x01 and 0xFF log as "1, -1".
            val sendData = data.joinToString { (it.toString()) }
            Log.d(TAG, "发送的数据:$sendData")
            // Uses the pre-Android 13 write API, so the value is stored on the characteristic and
            // sent with that characteristic's default write type.
            characteristic.value = data
            // A true result only means the write was queued, not that the peripheral received it.
            if (bluetoothGatt?.writeCharacteristic(characteristic) == true) {
                Log.d(TAG, "数据发送成功")
            } else {
                Log.d(TAG, "数据发送失败")
            }
        }

    }

    /**
     * A PrimitiveBlueDevice builds the request bytes and sends them with sendData, and its reply
     * comes back through onCharacteristicChanged. Other kinds query the connect helper instead.
     */
    override suspend fun getLastData() {
        when(blueDevice) {
            is PrimitiveBlueDevice -> {
                blueDevice.getLastData { sendData(it) }
            }
            else -> {
                blueConnect.getLastData(object :BleCallBack<LastDataBean>{
                    override fun result(data: LastDataBean) {
                        // Passes the helper's step, totalCalorie and distance in that order, with
                        // 0 as the fourth argument.
                        blueListener.onReceivedData(LnBlueMotionInfo(data.step, data.totalCalorie, data.distance, 0))
                    }
                })
            }
        }
    }

}
