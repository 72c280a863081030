// Stand-in for a Y device's GATT server (the racket sensor that YBlueDevice talks to): its service
// with the RX characteristic (notify, 0x2902 descriptor) and the TX characteristic (write).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * One GATT connection to a Y device of the watch file (an entry with a "racket" section). It sits
 * between the shadow gatt and the app's callback: it sees the app's descriptor and TX writes and
 * notifies on RX. The clock the phone sets (0x01) is kept as "clock"; a 0x07 0x00 request is
 * answered with a 0x07 0x00 packet (forehandStrikeSpeed, headSpeed) and a 0x07 0x01 packet
 * (hitCount, backhandStrikeSpeed) built from the racket values, once notifications are on.
 */
public final class YGattPeer extends BluetoothGattCallback {
    static final UUID SERVICE = UUID.fromString("D973F2E0-B19E-12E8-9E96-0800200C9A66");
    static final UUID TX = UUID.fromString("D973F2E2-B19E-12E8-9E96-0800200C9A66");
    static final UUID RX = UUID.fromString("D973F2E1-B19E-12E8-9E96-0800200C9A66");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Watch watch;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic rx;
    private boolean notifying;

    /** Plays the GATT peer of every Y device in the watch file, for the gatts connected to it. */
    public static void install() {
        for (Watch w : Watches.all()) {
            if (!w.json.containsKey("racket")) continue;
            BluetoothDevice device = Radio.adapter().getRemoteDevice(w.address());
            shadowOf(device).setGattConnectionInterceptor(gatt -> new YGattPeer(w, gatt));
        }
    }

    private YGattPeer(Watch watch, BluetoothGatt gatt) {
        this.watch = watch;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.setGattCallback(this);
        // autoConnect: the device is in range, so the link comes up a moment later.
        Watches.later(() -> shadow.notifyConnection(watch.address()));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (CCCD.equals(descriptor.getUuid()) && RX.equals(descriptor.getCharacteristic().getUuid())) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            watch.kept.put("notifying", notifying);
        }
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        if (TX.equals(characteristic.getUuid())) receive(characteristic.getValue());
        app.onCharacteristicWrite(g, characteristic, status);
    }

    private void receive(byte[] b) {
        if (b == null || b.length == 0) return;
        if (b[0] == 0x01 && b.length >= 7) {
            JSONObject clock = new JSONObject();
            clock.put("year", 2000 + b[1]);
            clock.put("month", b[2]);
            clock.put("day", b[3]);
            clock.put("hour", b[4]);
            clock.put("minute", b[5]);
            clock.put("second", b[6]);
            watch.kept.put("clock", clock);
        } else if (b[0] == 0x07 && b.length >= 2 && b[1] == 0x00) {
            JSONObject racket = watch.section("racket");
            byte[] first = new byte[15];
            first[0] = 0x07;
            first[1] = 0x00;
            put(first, 6, 3, racket.getIntValue("forehandStrikeSpeed"));
            put(first, 12, 3, racket.getIntValue("headSpeed"));
            byte[] second = new byte[11];
            second[0] = 0x07;
            second[1] = 0x01;
            put(second, 6, 3, racket.getIntValue("hitCount"));
            put(second, 9, 2, racket.getIntValue("backhandStrikeSpeed"));
            Watches.later(() -> notifyRx(first));
            Watches.later(2 * Watches.ANSWER_DELAY_MS, () -> notifyRx(second));
        }
    }

    /** value big-endian in n bytes from at. */
    private static void put(byte[] packet, int at, int n, int value) {
        for (int i = n - 1; i >= 0; i--, value >>= 8) {
            packet[at + i] = (byte) value;
        }
    }

    private void notifyRx(byte[] packet) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!notifying || !shadow.isConnected() || shadow.isClosed()) return;
        rx.setValue(packet);
        onCharacteristicChanged(gatt, rx, packet);
    }

    // The rest goes to the app's callback as the shadow gatt gives it.

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        app.onCharacteristicChanged(g, characteristic, value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        app.onCharacteristicChanged(g, characteristic);
    }
}
