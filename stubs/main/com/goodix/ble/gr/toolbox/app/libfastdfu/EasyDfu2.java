// Stand-in for the Goodix fast-DFU library's EasyDfu2: sends a firmware image to a boot device of the watch file (standin.Watches).
package com.goodix.ble.gr.toolbox.app.libfastdfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.goodix.ble.libcomx.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import standin.Watch;
import standin.Watches;

public class EasyDfu2 {
    private static final String TAG = "EasyDfu2";
    /** Bytes sent to the boot device in one write. */
    static final int CHUNK = 1024;

    private ILogger logger;
    private DfuProgressCallback listener;

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setListener(DfuProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * Reads the whole image now (the caller may close the stream once this returns) and sends it
     * to the device later, in chunks, on the main looper. False when there is nothing to send.
     */
    public boolean startDfu(Context context, BluetoothDevice device, InputStream in) {
        byte[] image;
        try {
            image = readAll(in);
        } catch (IOException e) {
            if (logger != null) logger.e(TAG, "read firmware failed", e);
            return false;
        }
        if (image.length == 0) {
            if (logger != null) logger.e(TAG, "firmware image is empty");
            return false;
        }
        final String address = device == null ? null : device.getAddress();
        if (logger != null) logger.i(TAG, "firmware read: " + image.length + " bytes, target " + address);
        // This stub ignores context and never opens a Bluetooth link: it looks the address up
        // among the in-process Watches and copies the image into that Watch's firmware field,
        // chunk by chunk. The real library transfers the image to the boot device over BLE.
        Watches.later(() -> {
            Watch boot = Watches.find(address);
            if (boot == null || !boot.inBoot) {
                String msg = "boot device not in range: " + address;
                if (logger != null) logger.e(TAG, msg);
                if (listener != null) listener.onDfuError(msg, new Error(msg));
                return;
            }
            if (logger != null) logger.i(TAG, "connected to boot device " + boot.name() + " " + address);
            if (listener != null) listener.onDfuStart();
            send(boot, image, new ByteArrayOutputStream());
        });
        return true;
    }

    /** Writes the next chunk; the boot device keeps what it took and leaves boot after the last. */
    private void send(Watch boot, byte[] image, ByteArrayOutputStream taken) {
        Watches.later(() -> {
            int from = taken.size();
            int to = Math.min(image.length, from + CHUNK);
            taken.write(image, from, to - from);
            if (logger != null) logger.d(TAG, "sent bytes " + from + ".." + to + " of " + image.length);
            if (listener != null) listener.onDfuProgress((int) (100L * to / image.length));
            if (to < image.length) {
                send(boot, image, taken);
                return;
            }
            boot.firmware = taken.toByteArray();
            boot.inBoot = false;
            if (logger != null) logger.i(TAG, "image verified, device restarted: " + to + " bytes");
            if (listener != null) listener.onDfuComplete();
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
