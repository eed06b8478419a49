/*
 * Bound Android service that owns at most one BluetoothGatt connection and turns each callback
 * into a broadcast within the app. Clients bind, call initialize once to get the adapter, then
 * connect by address. After the connected broadcast the service starts service discovery itself,
 * and clients work with characteristics once ACTION_GATT_SERVICES_DISCOVERED arrives. Results come
 * only as broadcasts; return values report just whether a request was started.
 */
package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import app.ble.ByteUtils;

/**
 * Bound service holding the GATT connection to a lock. Every GATT event is sent on as a
 * com.saltosystems.bluetooth.ACTION_* broadcast; received values go in EXTRA_DATA as hex.
 */
public class JustinBleService extends Service {
    private static final String PREFIX = "com.saltosystems.bluetooth.";
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing it switches
     * notifications or indications on or off.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder goes to every client; getService gives in-process clients this instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;
    /**
     * Holds one connection at a time; connect closes the previous one before replacing it.
     */
    private BluetoothGatt gatt;

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Discovery starts on every connection, so clients never call it themselves.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED", null);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast("ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Reads and notifications share ACTION_DATA_AVAILABLE, so the broadcast alone does not
            // tell them apart.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast("ACTION_DATA_AVAILABLE", c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            broadcast("ACTION_DATA_AVAILABLE", c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Sent whatever the status, so the receiver learns that the write ended, not that it
            // succeeded.
            broadcast("ACTION_DATA_WRITE_FINISHED", null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            broadcast("ACTION_GATT_WROTE_DESCRIPTOR", null);
        }
    };

    private void broadcast(String action, byte[] data) {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(PREFIX + action).setPackage(getPackageName());
        // The extra's key carries the prefix too, and the value is ByteUtils' hex text; broadcasts
        // without data carry no extra.
        if (data != null) intent.putExtra(PREFIX + "EXTRA_DATA", ByteUtils.toHexString(data));
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Must run before connect, which returns false while the adapter is null.
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public boolean connect(String address) {
        if (adapter == null || address == null) return false;
        // The old client is released first, so repeated connects do not pile up open GATT clients.
        close();
        // autoConnect false requests a direct connection; the outcome arrives later in
        // onConnectionStateChange.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return gatt != null;
    }

    public void disconnect() {
        // Keeps the gatt object; the disconnected broadcast follows, and close must still be
        // called to release it.
        if (gatt != null) gatt.disconnect();
    }

    public void close() {
        if (gatt != null) gatt.close();
        gatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null while no connection object exists.
        return gatt == null ? null : gatt.getServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic c) {
        return gatt != null && c != null && gatt.readCharacteristic(c);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return gatt != null && c != null && gatt.writeCharacteristic(c);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enabled) {
        return subscribe(c, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean setCharacteristicIndication(BluetoothGattCharacteristic c, boolean enabled) {
        return subscribe(c, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    // The lock sends only once the client configuration descriptor is written; its write ends in
    // ACTION_GATT_WROTE_DESCRIPTOR.
    private boolean subscribe(BluetoothGattCharacteristic c, boolean enabled, byte[] value) {
        // Local delivery of changes is switched first; if that fails, no descriptor is written.
        if (gatt == null || c == null || !gatt.setCharacteristicNotification(c, enabled)) return false;
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) return false;
        // Disabling always writes the disable value, whether notifications or indications were on.
        descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
