/*
 * Android screen that receives a device name, MAC address and firmware path through Intent extras,
 * shows them in a toast, and offers buttons to connect to that device and start a firmware upgrade
 * through DfuUtil. startActivity stores the three values under keys that onCreate reads back, so
 * those key strings must stay identical. Bluetooth listener callbacks do nothing, and DFU
 * callbacks only write log lines.
 */
package com.example.blelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.goodix.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.ln.hardware.bean.BleDevice;
import com.ln.hardware.blue.DfuUtil;
import com.ln.hardware.blue.i.BlueListener;
import com.ln.hardware.blue.i.ILnBlueMotionInfo;

import uni.dcloud.io.uniplugin_module.R;

public class TestActivity extends Activity {

    /**
     * The empty defaults are replaced in onCreate; getStringExtra returns null for any extra the
     * Intent lacks.
     */
    private String macAddress = "";
    private String deviceName = "";
    private String path = "";

    public static void startActivity(Context context, String deviceName, String macAddress, String path) {
        Intent intent = new Intent(context, TestActivity.class);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("macAddress", macAddress);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        macAddress = getIntent().getStringExtra("macAddress");
        deviceName = getIntent().getStringExtra("deviceName");
        path = getIntent().getStringExtra("path");
        Toast.makeText(this, "deviceName= " + deviceName + "macAddress= " + macAddress + "path=" + path, Toast.LENGTH_SHORT).show();

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            Toast.makeText(this, "关闭原生界面", Toast.LENGTH_SHORT).show();
            finish();
        });

        // Init runs before the click handlers are set, so connect and firmwareUpgrade always act
        // on an initialised instance, which the lambdas capture.
        DfuUtil dfuUtil = new DfuUtil();
        dfuUtil.init(this, blueListener, dfuProgressCallback);

        findViewById(R.id.connect).setOnClickListener(v -> {
            dfuUtil.connect(macAddress);
        });

        findViewById(R.id.firmwareUpgrade).setOnClickListener(v -> {
            dfuUtil.firmwareUpgrade(deviceName, macAddress, path);
        });

    }

    /**
     * Field initialisers run while the activity is constructed, so both listener fields are
     * non-null by the time onCreate passes them to init.
     */
    private BlueListener blueListener = new BlueListener() {
        @Override
        public void onScanning(BleDevice bleDeviceBean) {

        }

        @Override
        public void onFinishScan() {

        }

        @Override
        public void onConnection(boolean isConnection) {

        }

        @Override
        public void onReceivedData(ILnBlueMotionInfo data) {

        }
    };

    private DfuProgressCallback dfuProgressCallback = new DfuProgressCallback() {
        @Override
        public void onDfuStart() {
            Log.i("yy", "onDfuStart");
        }

        @Override
        public void onDfuProgress(int progress) {
            // Only the event name is logged; the progress value is not.
            Log.i("yy", "onDfuProgress");
        }

        @Override
        public void onDfuComplete() {
            Log.i("yy", "onDfuComplete");

        }

        @Override
        public void onDfuError(String msg, Error error) {
            // Neither msg nor error is logged.
            Log.i("yy", "onDfuError");
        }
    };
}
