/*
 * Stand-in for a NEMo sensor (an RFduino module), for Robolectric's Bluetooth shadows. It is not
 * the sensor's firmware: it advertises to the app's LeScanCallbacks, accepts the GATT connection
 * with the RFduino service, checks each frame the app writes and answers it with a reply frame of
 * the same command and counter, sent as notifications of at most 20 bytes. Its readings come from
 * a CSV file: a line of variable letters, then one reading a line; the last line is the current
 * reading (answered to 'V', stamped when sent), the lines before it are the history ('P').
 * Its clock starts at the real time and runs with the host's (Robolectric's) clock.
 */
package com.lornenix.nemoview.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lornenix.nemoview.RFDuino.RFduinoService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class NemoDevice {
    public static final int HEADER_SIZE = 7;
    public static final int MAX_FRAME = 254;
    public static final int CHUNK = 20;
    /** Seconds between two history records. */
    public static final int HISTORY_STEP = 15;

    private final BluetoothDevice device;
    private final String letters;
    private final List<float[]> readings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic receive;
    private final BluetoothGattService service;
    private final long bootTime = System.currentTimeMillis();
    private final long bootUptime = SystemClock.uptimeMillis();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** Frames written by the app, in order. */
    public final List<byte[]> requests = new ArrayList<>();

    public NemoDevice(String name, String address, Path csv) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(csv)) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        letters = lines.get(0).replace(",", "").replace(" ", "");
        readings = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            float[] reading = new float[letters.length()];
            for (int k = 0; k < reading.length; k++) {
                reading[k] = Float.parseFloat(fields[k].trim());
            }
            readings.add(reading);
        }

        service = new BluetoothGattService(RFduinoService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        receive = new BluetoothGattCharacteristic(RFduinoService.UUID_RECEIVE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receive.addDescriptor(new BluetoothGattDescriptor(RFduinoService.UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        service.addCharacteristic(new BluetoothGattCharacteristic(RFduinoService.UUID_SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, seen by every LE scan in progress. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] scanRecord = new byte[name.length + 2];
        scanRecord[0] = (byte) (name.length + 1);
        scanRecord[1] = 0x09; // complete local name
        System.arraycopy(name, 0, scanRecord, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    }

    /** The link is lost. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends raw bytes to the app as notifications of at most 20 bytes. */
    public void notifyApp(byte[] data) {
        for (int from = 0; from < data.length; from += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + CHUNK));
            receive.setValue(chunk);
            app.onCharacteristicChanged(gatt, receive, chunk);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(receive);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes the link's events to the app, and answers each frame that the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] request = characteristic.getValue().clone();
            requests.add(request);
            byte[] reply = answer(request);
            if (reply != null) {
                handler.post(() -> notifyApp(reply));
            }
        }
    }

    /** The reply to a request frame, or null for a frame that fails its checks. */
    byte[] answer(byte[] request) {
        if (request.length != HEADER_SIZE + 2 || (request[0] & 0xFF) != 0xFA || request[1] != HEADER_SIZE
                || request[6] != headerCheck(request) || crc16(request, HEADER_SIZE) != uint16(request, HEADER_SIZE)) {
            return null;
        }
        long now = (bootTime + SystemClock.uptimeMillis() - bootUptime) / 1000;
        byte[] payload;
        switch (request[2]) {
            case 'S':
                payload = new byte[] {0};
                break;
            case 'C':
                payload = new byte[] {(byte) letters.length()};
                break;
            case 'T':
                payload = letters.getBytes(StandardCharsets.US_ASCII);
                break;
            case 'V':
                payload = records(List.of(readings.get(readings.size() - 1)), now);
                break;
            case 'P':
                List<float[]> history = readings.subList(0, readings.size() - 1);
                int fit = (MAX_FRAME - HEADER_SIZE - 2) / (4 + 4 * letters.length());
                history = history.subList(Math.max(0, history.size() - fit), history.size());
                payload = records(history, now - (long) HISTORY_STEP * history.size());
                break;
            default:
                return null;
        }
        return frame((char) request[2], request[3], payload);
    }

    /** Records of a time and one float per variable, HISTORY_STEP seconds apart from start. */
    public static byte[] records(List<float[]> rows, long start) {
        int size = 0;
        for (float[] row : rows) {
            size += 4 + 4 * row.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (int r = 0; r < rows.size(); r++) {
            buffer.putInt((int) (start + (long) HISTORY_STEP * r));
            for (float value : rows.get(r)) {
                buffer.putFloat(value);
            }
        }
        return buffer.array();
    }

    /** A whole frame: header, payload and CRC. */
    public static byte[] frame(char command, byte counter, byte[] payload) {
        byte[] frame = new byte[HEADER_SIZE + payload.length + 2];
        frame[0] = (byte) 0xFA;
        frame[1] = HEADER_SIZE;
        frame[2] = (byte) command;
        frame[3] = counter;
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >> 8);
        frame[6] = headerCheck(frame);
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        int crc = crc16(frame, HEADER_SIZE + payload.length);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private static byte headerCheck(byte[] frame) {
        byte check = 0;
        for (int i = 0; i < HEADER_SIZE - 1; i++) {
            check ^= frame[i];
        }
        return check;
    }

    private static int uint16(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    /** CRC-16/CCITT-FALSE. */
    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
