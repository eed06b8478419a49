/*
 * Base class for BLE connections. It holds the Android context, the Justin BLE service and a
 * connection state shared with its creator. Disconnecting clears that state's running and
 * connected flags and then unregisters the broadcast receiver. The connected field starts true and
 * nothing here changes it; subclasses are expected to assign the receiver and session.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;


public abstract class AbstractBleConnection implements BleConnection {

    protected BroadcastReceiver receiver;
    protected Context context;
    protected boolean connected = true;
    protected CardSession session;
    protected ConnectionState gattState;
    protected JustinBleService service;

    public AbstractBleConnection(Context context, JustinBleService service, ConnectionState gattState) {
        this.context = context;
        this.service = service;
        this.gattState = gattState;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        gattState.setRunning(false);
        gattState.setConnected(false);
        unregisterReceiver();
    }

    protected boolean unregisterReceiver() {
        // Returns false instead of throwing when Android rejects the call, for example when the
        // receiver was never registered or is already unregistered. This lets disconnect run more
        // than once.
        try {
            context.unregisterReceiver(receiver);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
