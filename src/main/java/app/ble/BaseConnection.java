/*
 * Runs one connection attempt to a lock: it resets, registers a receiver for GATT broadcasts,
 * starts a connection timeout and asks the service to connect. Each broadcast goes to the
 * subclass, whose state machine on the shared session advances the handshake and may put a
 * protocol connection in stack. Failures go through reportError, and the running flag in gattState
 * lets only one of them through per attempt. open must leave no receiver, timeout or stack behind,
 * because connect calls it first.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

/**
 * Coordinator of one lock: connects GATT to the device, runs the handshake of its subclass on the
 * service's broadcasts and hands the session to the protocol connection built for the lock's version.
 */
public abstract class BaseConnection implements StackInterface {

    protected final Context context;
    protected final JustinBleService service;
    /**
     * Replaced by send; connect reads its address when asking the service to connect.
     */
    protected DiscoveredDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final ProtocolSession session = new ProtocolSession();
    protected final ConnectionState gattState = new ConnectionState();
    /**
     * Built by createStateMachine before defineTransitions adds its handlers; both run inside this
     * constructor.
     */
    protected OperationOwner<ProtocolSession> stateMachine;
    protected AbstractBleConnection stack;
    /**
     * key and callback are set on each connect and kept until the next one; open does not clear
     * them.
     */
    protected CardSession key;
    protected StateListener callback;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    public BaseConnection(Context context, JustinBleService service, DiscoveredDevice device) {
        this.context = context;
        this.service = service;
        this.device = device;
        // These run before the subclass's field initializers, so they cannot rely on subclass
        // fields.
        createStateMachine();
        defineTransitions();
        stateMachine.start(true, session);
    }

    protected abstract void onBroadcast(Intent intent);

    protected abstract void defineTransitions();

    protected abstract void createStateMachine();

    @Override
    public void send(DiscoveredDevice data) {
        device = data;
    }

    /**
     * Back to IDLE with no session, no protocol connection and no pending timeout.
     */
    @Override
    public void open() {
        // Drops the pending 408 timeout and any error report still queued from the previous
        // attempt.
        handler.removeCallbacksAndMessages(null);
        resetHandshake();
        unregisterReceiver();
        gattState.setRunning(false);
        session.clearSession();
        stateMachine.start(true, session);
    }

    /**
     * Connects to the device; without ACTION_GATT_CONNECTED within timeout seconds the try fails
     * with 408.
     */
    @Override
    public void connect(CardSession key, int timeout, StateListener callback) {
        open();
        this.key = key;
        this.callback = callback;
        gattState.setRunning(true);
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, BleProtocols.buildGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, BleProtocols.buildGattIntentFilter());
        }
        // timeout is in seconds and is multiplied as a long, so 10 gives 10000 ms;
        // ACTION_GATT_CONNECTED removes this runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportError(new BleException(408), true);
            }
        }, timeout * 1000L);
        // An immediate refusal reports 408 now; the timeout still fires later, but it finds the
        // running flag cleared and reports nothing.
        if (!service.connect(device.getAddress())) {
            reportError(new BleException(408), true);
        }
    }

    /**
     * Posted, so a result that the protocol connection reports on the same broadcast comes first;
     * once that connection has stopped running nothing is reported.
     */
    protected void reportError(final BleException error, final boolean retryable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gattState.isRunning()) {
                    gattState.setRunning(false);
                    unregisterReceiver();
                    callback.onFailure(error, retryable);
                }
            }
        });
    }

    protected void reportErrorWithDisconnect(BleException error, boolean retryable, boolean disconnect) {
        if (disconnect) {
            // The GATT service is disconnected first; the report itself is still posted.
            service.disconnect();
        }
        reportError(error, retryable);
    }

    protected void resetHandshake() {
        if (stack != null) {
            stack.disconnect();
        }
        stack = null;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
     * on the open call that starts every connect.
     */
    private void unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
