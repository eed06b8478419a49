/*
 * Selects a BLE protocol implementation from a version string. It provides an IntentFilter
 * matching six GATT broadcast actions, a check against the supported versions, and a factory that
 * maps "0100" to BleHandshakeController and "0200" to BleStack.
 */
package app.ble;

import android.content.Context;
import android.content.IntentFilter;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

public class BleProtocols {
    private static final Logger LOG = LoggerFactory.getLogger(BleProtocols.class);

    public static final String[] SUPPORTED_VERSIONS = new String[]{"0100", "0200"};

    public static IntentFilter buildGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED");

        return intentFilter;
    }

    /**
     * Unknown versions return null, so check isSupportedVersion first; a null version throws
     * NullPointerException from the string switch.
     */
    public static AbstractBleConnection createConnection(String protocolVersion, Context context, JustinBleService service, StateListener stateListener, ConnectionState gattState) {
        switch (protocolVersion) {
            case "0100":
                LOG.logInfo("EXAMPLECO_BLUETOOTH_VERSION_0100");
                return new BleHandshakeController(context, service, stateListener, gattState);

            case "0200":
                LOG.logInfo("EXAMPLECO_BLUETOOTH_VERSION_0200");
                return new BleStack(context, service, stateListener, gattState);

            default:
                return null;
        }
    }

    /**
     * Returns false for null, because equalsIgnoreCase(null) is false.
     */
    public static boolean isSupportedVersion(String s) {
        for (int i = SUPPORTED_VERSIONS.length - 1; i >= 0; i--) {
            if (SUPPORTED_VERSIONS[i].equalsIgnoreCase(s)) return true;
        }

        return false;
    }
}
