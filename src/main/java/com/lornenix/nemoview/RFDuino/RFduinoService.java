/*
 * Keeps one GATT connection to a peripheral that offers the 0x2220 service, and turns that link
 * into broadcasts for whichever component binds the service. A client binds, takes the instance
 * through LocalBinder, calls initialize() and then connect(address). The callback then discovers
 * services and turns on notifications of the receive characteristic, and it broadcasts
 * ACTION_CONNECTED only after that descriptor write succeeds. Each notification of the receive
 * characteristic becomes an ACTION_DATA_AVAILABLE broadcast carrying its bytes, and send() writes
 * the send characteristic without response. bluetoothGatt and gattService are the shared state:
 * close() clears both, and send() refuses while either is null.
 */
package com.lornenix.nemoview.RFDuino;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Bound service holding the GATT link to an RFduino: notifications of the receive characteristic
 * are broadcast as ACTION_DATA_AVAILABLE, and send() writes the send characteristic.
 */
public class RFduinoService extends Service {
    private final static String TAG = RFduinoService.class.getSimpleName();

    /**
     * Sent with sendBroadcast; getIntentFilter() gathers exactly these three actions, so a
     * receiver registered with it hears connection changes and data, with EXTRA_DATA holding the
     * received bytes.
     */
    public final static String ACTION_CONNECTED = "com.rfduino.ACTION_CONNECTED";
    public final static String ACTION_DISCONNECTED = "com.rfduino.ACTION_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.rfduino.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.rfduino.EXTRA_DATA";

    /**
     * Built from 16-bit short values; 0x2902 is the standard Client Characteristic Configuration
     * descriptor, and writing it turns notifications on at the peripheral.
     */
    public final static UUID UUID_SERVICE = bluetoothUuid(0x2220);
    public final static UUID UUID_RECEIVE = bluetoothUuid(0x2221);
    public final static UUID UUID_SEND = bluetoothUuid(0x2222);
    public final static UUID UUID_CLIENT_CONFIGURATION = bluetoothUuid(0x2902);

    /**
     * Set by initialize(); connect() returns false until it is non-null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null from connect() until close(); every callback action and every send() goes through
     * it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Found in onServicesDiscovered; it is null before that and after close(), which makes send()
     * return false.
     */
    private BluetoothGattService gattService;

    /**
     * A 16-bit UUID on the Bluetooth base UUID.
     */
    public static UUID bluetoothUuid(int shortUuid) {
        // The short value lands in bits 32 to 47 of the high half, ORed with 0x1000; the low half
        // is the fixed base suffix. For 0x2221 the high half is 0x0000222100001000, so the UUID
        // reads 00002221-0000-1000-8000-00805f9b34fb.
        return new UUID(0x0000000000001000L | ((long) shortUuid << 32), 0x800000805F9B34FBL);
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECTED);
        filter.addAction(ACTION_DISCONNECTED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        return filter;
    }

    /**
     * Returned by onBind, so a client in the same process can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public RFduinoService getService() {
            return RFduinoService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the GATT connection, so a client that unbinds must bind and connect
        // again before it receives data.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states are ignored. A disconnection does not call close(), so bluetoothGatt
            // and gattService stay set until the client closes or reconnects.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to RFduino, discovering services");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from RFduino");
                sendBroadcast(new Intent(ACTION_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gattService = gatt.getService(UUID_SERVICE);
            // A failed discovery, or a peripheral without the service, is only logged, and no
            // broadcast is sent.
            if (status != BluetoothGatt.GATT_SUCCESS || gattService == null) {
                Log.w(TAG, "RFduino service not found, status " + status);
                return;
            }
            // Connected is announced only once notifications of the receive characteristic are on.
            BluetoothGattCharacteristic receive = gattService.getCharacteristic(UUID_RECEIVE);
            // Notifications need both steps: the local enable routes them to
            // onCharacteristicChanged, and the value written to the 0x2902 descriptor asks the
            // peripheral to send them.
            gatt.setCharacteristicNotification(receive, true);
            BluetoothGattDescriptor configuration = receive.getDescriptor(UUID_CLIENT_CONFIGURATION);
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(configuration);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any successful descriptor write counts, and here only the one from
            // onServicesDiscovered is written; a failed write leaves the client without
            // ACTION_CONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_CONNECTED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read at once into the intent as a byte array, so each notification
            // reaches receivers as a broadcast of its own.
            if (UUID_RECEIVE.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Takes the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        // Must run before connect(); a null manager or adapter gives false.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Closing before the new connectGatt keeps at most one GATT object open; autoConnect false
        // asks for a direct connection attempt.
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // True only means the attempt started; the outcome arrives later through gattCallback.
        return bluetoothGatt != null;
    }

    /**
     * A second call finds bluetoothGatt null and only clears gattService again.
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        gattService = null;
    }

    /**
     * Writes data to the send characteristic; true when the write was accepted.
     */
    public boolean send(byte[] data) {
        // Nothing is written, and false comes back, before service discovery, after close(), or
        // when the peripheral lacks the send characteristic.
        if (bluetoothGatt == null || gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_SEND);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        // This is a write without response, so true means the stack queued the write, not that the
        // peripheral received it.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}
