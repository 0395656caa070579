/*
 * Stand-in for one NXPTPM tire pressure sensor, the Bluetooth LE device the app reads. It is not
 * the device: it runs on Robolectric's Bluetooth shadows, for the tests and the start. It
 * advertises the 62-byte scan record that MainActivity.onScanResult decodes, and on a GATT
 * connection serves the custom service (read characteristic with its 0x2902 descriptor, write
 * characteristic) and the standard 0x1800, 0x180F and 0x180A services the session reads. Every
 * value comes from the fields below.
 */
package com.cyrorio.bletpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class TpmsSensor {
    public static final UUID SERVICE = UUID.fromString("12ff5604-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static final UUID READ = UUID.fromString("11ff5593-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static final UUID WRITE = UUID.fromString("11ff5594-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Byte 43: 1..4 for LF, RF, LR, RR, 0xFF for all four, anything else leaves it to the name. */
    public int position;
    public int code;
    public int alert;
    /** Counts up with every advertisement sent. */
    public int counter;
    public final int[] codes = new int[6];
    public int pressure, temperature, battery, accelZ, accelX;
    public int batteryLevel = 90;
    public int rssi = -60;
    /** False: the connection offers only the standard services. */
    public boolean customService = true;
    /** True: the read characteristic holds the shorter record instead of the 27-byte one. */
    public boolean shortRecord;
    private BluetoothGattCharacteristic readChar;

    public TpmsSensor(String name, String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** The scan record: advertising data with the name, then the scan response with the values. */
    public byte[] scanRecord() {
        byte[] r = new byte[62];
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;
        r[3] = (byte) (name.length + 1); r[4] = 0x09;
        System.arraycopy(name, 0, r, 5, name.length);
        r[31] = 30; r[32] = (byte) 0xFF;
        r[33] = (byte) alert;
        put16(r, 34, counter);
        r[36] = 0x00; r[37] = 0x55; r[38] = 0x00; r[39] = (byte) 0xAA;
        r[42] = (byte) code;
        r[43] = (byte) position;
        for (int i = 0; i < 6; i++) r[44 + i] = (byte) codes[i];
        put16(r, 52, pressure);
        put16(r, 54, accelZ);
        put16(r, 56, accelX);
        put16(r, 58, battery);
        put16(r, 60, temperature);
        return r;
    }

    /** What the read characteristic holds. */
    public byte[] record() {
        byte[] r = new byte[shortRecord ? 20 : 27];
        int o = shortRecord ? 10 : 17;
        if (shortRecord) {
            put16(r, 0, counter);
            r[2] = (byte) alert;
            r[3] = (byte) code;
        } else {
            r[0] = (byte) alert;
            put16(r, 1, counter);
            r[7] = (byte) code;
        }
        for (int i = 0; i < 6; i++) r[o - (shortRecord ? 6 : 8) + i] = (byte) codes[i];
        put16(r, o, pressure);
        put16(r, o + 2, accelZ);
        put16(r, o + 4, accelX);
        put16(r, o + 6, battery);
        put16(r, o + 8, temperature);
        return r;
    }

    public void advertise() {
        advertise(scanRecord());
        counter = (counter + 1) & 0xFFFF;
    }

    /** Hands the record to each scan callback the scanner holds: none while the scan is stopped. */
    public void advertise(byte[] scanRecord) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Puts the current fields into the read characteristic, as the sensor does on a new sample. */
    public void update() {
        if (readChar != null) readChar.setValue(record());
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt g = shadowOf(gatt);
        if (customService) {
            BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            readChar = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            readChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(readChar);
            s.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            g.addDiscoverableService(s);
            g.allowCharacteristicNotification(readChar);
            update();
        }
        String serial = device.getAddress().replace(":", "");
        g.addDiscoverableService(service(0x1800, new int[]{0x2A00}, device.getName()));
        g.addDiscoverableService(service(0x180F, new int[]{0x2A19}, null));
        g.addDiscoverableService(service(0x180A, new int[]{0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A28, 0x2A29},
                "FXTH87 sensor", serial, String.format("%02X", codes[0]), "1.0", "1.0", "TPMS stand-in"));
        g.setRssi(rssi);
        g.notifyConnection(device.getAddress());
    }

    /** A standard service whose characteristics hold the given texts; 0x2A19 holds batteryLevel. */
    private BluetoothGattService service(int uuid, int[] chars, String... texts) {
        BluetoothGattService s = new BluetoothGattService(uuid16(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(chars[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(chars[i] == 0x2A19 ? new byte[]{(byte) batteryLevel}
                    : texts[i].getBytes(StandardCharsets.US_ASCII));
            s.addCharacteristic(c);
        }
        return s;
    }

    private static UUID uuid16(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    private static void put16(byte[] r, int at, int v) {
        r[at] = (byte) (v >> 8);
        r[at + 1] = (byte) v;
    }
}
