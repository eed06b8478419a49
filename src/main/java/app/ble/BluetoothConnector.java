/*
 * Picks a BLE scanner that matches the platform version on each connect, then starts it with the
 * caller's time limit and listener. Later calls can stop that scan or clear its device list, and
 * both do nothing before the first connect.
 */
package app.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;


/**
 * Bluetooth Adapter connection management
 */
public class BluetoothConnector {
    private final Context context;
    /**
     * Null until the first connect; it holds the most recent scanner, which disconnect and reset
     * act on.
     */
    private BleScanner scanner;

    public BluetoothConnector(Context context) {
        this.context = context;
    }

    public void disconnect() {
        if (scanner != null) {
            scanner.stop();
        }
    }

    public void connect(int scanTimeMs, Listener listener) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = SdkVersion.isLollipop() ? new LollipopScanner(context, bluetoothManager) : new LegacyScanner(context, bluetoothManager);
        scanner.start(scanTimeMs, listener);
    }

    public void reset() {
        if (scanner != null) {
            scanner.resetDevices();
        }
    }

    public interface Listener {
        void onSuccess(DiscoveredDevice device);

        void onError(BleException error);
    }
}
