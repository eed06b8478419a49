/*
 * Checks what BLE needs at run time: scan and connect permissions, chosen by Android release, and
 * an adapter that exists and is on. Each problem comes back as a BleException code, and null means
 * all is well; nothing is thrown.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasScanPermissions(Context context) {
        // From Android S scanning needs BLUETOOTH_SCAN; earlier releases need ACCESS_FINE_LOCATION
        // instead.
        return granted(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Code 404 when a runtime permission that scanning and connecting need is not granted.
     */
    public static BleException checkPermissions(Context context) {
        // BLUETOOTH_CONNECT is checked only on S and later; before that the scan check alone
        // decides.
        boolean ok = hasScanPermissions(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || granted(context, Manifest.permission.BLUETOOTH_CONNECT));
        return ok ? null : new BleException(404);
    }

    public static boolean hasPermissionFailure(Context context) {
        return checkPermissions(context) != null;
    }

    /**
     * Code 403 without a Bluetooth adapter, 405 while it is off.
     */
    public static BleException checkBluetooth(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing BluetoothManager is treated like a device without an adapter.
        if (adapter == null) {
            return new BleException(403);
        }
        return adapter.isEnabled() ? null : new BleException(405);
    }
}
