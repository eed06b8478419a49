/*
 * Runs one Bluetooth peripheral operation at a time from a shared per-application instance. start
 * binds the BLE service, sets the BLE flag in TransportRegistry that isRunning reads, posts a
 * 10000 ms timeout and starts a scan. A found peripheral passes the key check and then goes to
 * connectPeripheral, which retries retryable failures. Outcomes reach the caller's LockCallback on
 * the main-looper handler through notifyReady, notifySuccess and notifyError, and finishExecution
 * closes and unbinds the service, clears the flag, empties the handler and disconnects the
 * scanner; lifecycle hooks disconnect the scanner on pause, reset it on resume and unbind on
 * destroy.
 */
package app.ble;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

public class LockConnection {
    private final Context context;
    /**
     * Gets the service through its local binder and initializes it; a failed initialize is only
     * logged, and the service stays in use.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LockConnection.this.bleService = ((JustinBleService.LocalBinder) iBinder).getService();
            if (!LockConnection.this.bleService.initialize()) {
                LockConnection.this.log.logDebug("Unable to initialize Bluetooth");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LockConnection.this.bleService = null;
        }
    };
    /**
     * Used whenever start gets null options, which is always the case when start is reached
     * through connect.
     */
    protected ConnectionOptions defaultOptions = new ConnectionOptions.Builder().level(0).build();
    private final Logger log = LoggerFactory.getLogger(LockConnection.class);

    private BluetoothConnector scanner;
    private StackInterface coordinator;

    private JustinBleService bleService;
    private int retriesLeft;
    private LockCallback callback;

    private KeyProvider keyProvider;
    private Handler handler;

    /**
     * Registers the lifecycle hooks only when the application context is an Application. A failed
     * permission check throws its BleException unchecked through sneakyThrow, so getInstance can
     * throw it as well.
     */
    protected LockConnection(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        if (context.getApplicationContext() instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            if (application != null) {
                LifecycleRegistrar.register(application, new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // unbindService throws when nothing is bound, so that failure is logged
                        // and does not escape the activity callback.
                        try {
                            LockConnection.this.context.unbindService(LockConnection.this.serviceConnection);
                        } catch (RuntimeException e) {
                            LockConnection.this.log.logInfo("Service not registered");
                        }
                        LockConnection.this.bleService = null;
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (LockConnection.this.scanner != null) {
                            LockConnection.this.scanner.disconnect();
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (LockConnection.this.scanner != null) {
                            LockConnection.this.scanner.reset();
                        }
                    }
                });
            }
        }
        BleException bleException = PermissionUtils.checkPermissions(context);
        if (bleException != null) throw LockConnection.<RuntimeException>sneakyThrow(bleException);
    }

    private static LockConnection instance;

    /**
     * One instance per application, so the running check and its handler are shared by every caller.
     */
    public static synchronized LockConnection getInstance(Context context) {
        // Compares by identity with the stored application context; a different one builds a new
        // instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LockConnection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Wraps params in a KeyProvider that always returns them, and passes null options so the
     * default level applies.
     */
    public void connect(final ConnectionParams params, LockCallback lockCallback) {
        start(new KeyProvider() {
            public ConnectionParams getParams() {
                return params;
            }
        }, lockCallback, null);
    }

    protected void start(final KeyProvider keyProvider, LockCallback lockCallback, final ConnectionOptions connectionOptions) {
        log.logInfo("<START>");
        // While an operation is running, a new start is reported as 401; notifyError skips
        // teardown for that code, so the running operation carries on.
        if (this.isRunning()) {
            notifyError(new BleException(401));
            return;
        }

        context.bindService(new Intent(context, JustinBleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        this.callback = lockCallback;
        this.keyProvider = keyProvider;
        // Replaced before any notify call of this operation, because they all post on this handler.
        this.handler = new Handler(context.getMainLooper());
        synchronized(this) {
            // Setting the flag first makes isRunning true, so notifyError from here on actually
            // posts and tears down.
            this.setBleEnabled(true);
            final BleException bleException = PermissionUtils.checkBluetooth(this.context);
            if (bleException != null) {
                this.notifyError(bleException);
            } else {
                Runnable timeoutTask = new Runnable() {
                    public void run() {
                        LockConnection.this.log.logInfo("Fired timeout of 10000");
                        LockConnection.this.notifyError(new BleException(410));
                    }
                };
                // Cancelled when finishExecution calls cancelTimeout; otherwise it reports 410
                // after 10 seconds, even in the middle of connecting.
                this.handler.postDelayed(timeoutTask, 10000L);
                // Gives three connection attempts in all: connectPeripheral retries while the
                // count is still above zero after each retryable failure.
                this.retriesLeft = 3;

                try {
                    this.startScanning(connectionOptions);
                } catch (Exception e) {
                    if (e instanceof BleException) {
                        this.notifyError((BleException) e);
                    } else {
                        this.notifyError(new BleException(400));
                    }
                }

            }
        }
    }

    private void setBleEnabled(boolean enabled) {
        // The flag lives in a static registry, so it is shared across the whole process.
        TransportRegistry.setEnabled(TransportRegistry.TransportType.BLE, enabled);
    }

    private void notifyError(BleException bleException) {
        // Nothing is posted once the flag is cleared, so reports that arrive after teardown are
        // dropped.
        if (!this.isRunning()) {
            return;
        }
        log.logDebug(bleException.getLocalizedMessage());
        // The callback runs first and teardown runs in finally, so teardown still happens if
        // onFailure throws.
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    if (LockConnection.this.callback != null) {
                        LockConnection.this.callback.onFailure(bleException);
                    }

                } finally {
                    // Teardown runs here on the handler thread; cancelTimeout inside it does not
                    // affect this runnable, which is already running.
                    if (bleException.getCode() != 401) {
                        LockConnection.this.finishExecution();
                        if (LockConnection.this.coordinator != null) {
                            LockConnection.this.coordinator.open();
                        }

                    }
                }
            }
        });
    }

    /**
     * onStart reaches only callbacks that also implement ReadyCallback.
     */
    private void notifyReady() {
        if (this.isRunning()) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LockConnection.this.callback != null && LockConnection.this.callback instanceof ReadyCallback) {
                        ((ReadyCallback) LockConnection.this.callback).onStart();
                    }
                }
            });
        }
    }

    private void notifySuccess(StatusPayload status) {
        if (this.isRunning()) {
            // Teardown runs before the post because cancelTimeout empties the handler queue;
            // posting first would let it remove this success callback.
            this.finishExecution();
            this.handler.post(new Runnable() {
                public void run() {
                    if (LockConnection.this.callback != null) {
                        if (LockConnection.this.callback instanceof SuccessCallback) {
                            ((SuccessCallback) LockConnection.this.callback).onSuccess(status.getPayload());
                        }

                        // Cleared so that no later post can reach this callback.
                        LockConnection.this.callback = null;
                    }

                }
            });
        }
    }

    /**
     * False until start sets the flag, and false again after finishExecution clears it.
     */
    private boolean isRunning() {
        return TransportRegistry.isEnabled(TransportRegistry.TransportType.BLE);
    }

    private void finishExecution() {
        log.logInfo("finishExecutionTasks");
        // The service is closed before it is unbound, and the field is nulled in finally, so even
        // a failed unbind leaves no stale reference.
        if (this.bleService != null) {
            this.bleService.close();
        }

        try {
            this.context.unbindService(this.serviceConnection);
        } catch (RuntimeException e) {
            this.log.logInfo("Service not registered");
        } finally {
            this.bleService = null;
        }

        this.setBleEnabled(false);
        this.cancelTimeout();
        if (this.scanner != null) {
            this.scanner.disconnect();
        }

    }

    /**
     * Removes every pending runnable and message on the handler, not only the timeout, including
     * any queued ready or error posts.
     */
    private void cancelTimeout() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Takes a coordinator from CoordinatorRegistry for this service and peripheral and reports its
     * outcome. A retryable failure calls this method again with the same peripheral and params.
     */
    private void connectPeripheral(final Context context, final DiscoveredDevice peripheral, final ConnectionParams connectionParams) {
        if (!this.isRunning()) {
            this.log.logInfo("Executed executeConnectPeripheral when Running = false");
        } else {
            this.log.logInfo("<CONNECTING> - " + peripheral.getAddress());
            this.coordinator = CoordinatorRegistry.getCoordinator(context, this.bleService, peripheral);
            this.coordinator.connect(connectionParams, 3, new StateListener() {
                public void onSuccess(StatusPayload success) {
                    // 3 - retriesLeft is the number of retries used so far.
                    LockConnection.this.log.logInfo("Success startOpening with numberOfRetries: " + (3 - LockConnection.this.retriesLeft));
                    LockConnection.this.notifySuccess(success);
                }

                public void onFailure(BleException err, boolean retryable) {
                    LockConnection.this.log.logInfo("Error startOpening onFailure numberOfRetries: " + (3 - LockConnection.this.retriesLeft));
                    if (!retryable) {
                        LockConnection.this.notifyError(err);
                    } else {
                        LockConnection.this.retriesLeft--;
                        // Cleared so that the lifecycle hooks and finishExecution no longer act on
                        // the scanner that found the peripheral.
                        LockConnection.this.scanner = null;
                        if (LockConnection.this.retriesLeft > 0) {
                            LockConnection.this.log.logWarning("Retrying connection with previous lock...");
                            LockConnection.this.connectPeripheral(context, peripheral, connectionParams);
                        } else {
                            LockConnection.this.notifyError(err);
                        }

                    }
                }
            });
        }
    }

    private void startScanning(final ConnectionOptions connectionOptions) {
        this.log.logInfo("<EXECUTE_SCANNING>");
        // Each scan creates a new connector that replaces any earlier one.
        this.scanner = new BluetoothConnector(this.context);
        // Scans for up to 10000 ms. onSuccess carries the found device, or null when the scan
        // ends with none, and onError carries a scan failure.
        this.scanner.connect(10000, new BluetoothConnector.Listener() {

            public void onSuccess(DiscoveredDevice discoveredDevice) {
                if (discoveredDevice != null) {
                    LockConnection.this.log.logInfo(String.format("Success called with peripheral: %s - Address: %s", discoveredDevice.getName(), discoveredDevice.getAddress()));
                    // Sent before the key check, so a ReadyCallback may get onStart followed by a
                    // 402 error.
                    LockConnection.this.notifyReady();
                    // The params are taken from the KeyProvider only after a peripheral has been
                    // found.
                    ConnectionParams params = LockConnection.this.keyProvider.getParams();
                    int level;
                    if (connectionOptions == null) {
                        level = LockConnection.this.defaultOptions.getLevel();
                    } else {
                        level = connectionOptions.getLevel();
                    }

                    // Runs with the chosen level before the validity check, on whatever params the
                    // provider returned.
                    AccessTagCodec.grantReadAccess(params, level);
                    if (params != null && params.isValid()) {
                        LockConnection.this.connectPeripheral(LockConnection.this.context, discoveredDevice, params);
                    } else {
                        LockConnection.this.log.logDebug("Provided key is not valid");
                        LockConnection.this.notifyError(new BleException(402));
                    }
                } else {
                    LockConnection.this.log.logInfo("Timeout reached with no locks found");
                    LockConnection.this.notifyError(new BleException(410));
                }

            }

            public void onError(BleException error) {
                LockConnection.this.notifyError(error);
            }
        });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable is thrown as it is. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e); the method never returns.
        throw (T) thrown;
    }
}
