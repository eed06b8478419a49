/*
 * Scans for BLE devices through the pre-Lollipop adapter API. One callback hands each result's
 * RSSI, device and raw scan record to the base class's onDeviceFound.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Scan through BluetoothAdapter's LE scan, for platforms before Lollipop.
 */
final class LegacyScanner extends BleScanner {

    /**
     * Kept as one field because stopLeScan must receive the same instance that startLeScan
     * registered.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(rssi, device, scanRecord);
        }
    };

    LegacyScanner(Context context, BluetoothManager bluetoothManager) {
        super(context, bluetoothManager);
    }

    @Override
    public void startPlatformScan() {
        // A refused start is reported through notifyFailure, not thrown.
        if (!adapter.startLeScan(leScanCallback)) {
            notifyFailure();
        }
    }

    @Override
    public void stopPlatformScan() {
        adapter.stopLeScan(leScanCallback);
    }
}
