/*
 * Runs the first phase of a lock session after GATT connects. Broadcasts from the service become
 * session events in onBroadcast, the machine built in createStateMachine moves through its states,
 * and the handlers from defineTransitions issue the GATT write and read each state needs. The
 * session, its error and its protocolVersion are shared between the broadcast side and the
 * handlers. Once a supported version is read, a protocol connection for it replaces stack and
 * receives the key; every failure goes through the disconnect handler.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;


/**
 * Drives the first session over GATT. After services are discovered it writes the app protocol,
 * reads the protocol info, then hands over to a connection created for the reported version.
 */
public class BluenetHandshakeHandler extends BaseConnection {

    /**
     * Set only after the BaseConnection constructor returns, while createStateMachine and
     * defineTransitions run inside it; neither of them logs while building.
     */
    private final Logger log = LoggerFactory.getLogger(BluenetHandshakeHandler.class);

    /**
     * Builds and starts the state machine; no GATT activity begins until connect is called.
     */
    public BluenetHandshakeHandler(Context context, JustinBleService service,
            DiscoveredDevice discoveredDevice) {
        super(context, service, discoveredDevice);
    }

    /**
     * Each action maps to at most one session event, submitted after the switch. Unknown actions
     * are ignored.
     */
    @Override
    protected void onBroadcast(Intent intent) {
        SessionEvent event = null;
        String action = intent.getAction();
        // A broadcast without an action submits nothing.
        if (action != null) {
            switch (action) {
                case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                    // Clearing all callbacks cancels the 408 timeout posted by connect, along with
                    // any error report still queued on the handler.
                    handler.removeCallbacksAndMessages(null);
                    // Read when services are discovered; the session advances on that broadcast
                    // rather than on this one.
                    gattState.setConnected(true);
                    break;
                case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":

                    // Only the connected flag is cleared, so running stays true and a later
                    // services broadcast is ignored until GATT connects again.
                    gattState.setConnected(false);
                    // While IDLE a disconnect only updates the state. Otherwise code 406 is stored
                    // for the disconnect handler to read.
                    if (session.getCurrentState() != SessionState.IDLE) {
                        log.logInfo("ACTION_GATT_DISCONNECTED received");
                        // The stored error is what the disconnect handler reports; no other path
                        // in this file stores 406.
                        session.error = new BleException(406);
                        // disconnect is accepted from WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO and
                        // HANDLE_PROTOCOL_VERSION, and each returns to IDLE.
                        event = SessionEvent.disconnect;

                    }
                    break;
                case "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                    // Service discovery advances the session only while it is both running and
                    // connected.
                    if (gattState.isRunning() && gattState.isConnected()) {
                        log.logInfo("Triggering connectedWithServices when: " + session.getCurrentState().name());
                        // Accepted only from IDLE, the one state with this transition.
                        event = SessionEvent.connectedWithServices;
                    } else {
                        log.logWarning("Triggered connectedWithServices when running: " + gattState.isRunning() + " and connected: "+ gattState.isConnected());
                    }
                    break;
                case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE":
                    // Logged in every state but used only in READ_PROTOCOL_INFO.
                    String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                    log.logInfo("Received data: " + data);
                    if (session.getCurrentState() == SessionState.READ_PROTOCOL_INFO) {
                        // Data shorter than 6 characters is unexpected. With any attribute other
                        // than "01", no event is submitted and the session keeps waiting.
                        if (data != null && data.length() >= 6) {
                            String attribute = data.substring(0, 2);
                            // Characters 2 to 5 are two hex bytes. For example, "010203" gives
                            // attribute "01" and bytes 0x02 0x03, whose hex string becomes
                            // protocolVersion.
                            String rawContent = data.substring(2, 6);
                            /*
                             * validate attribute = 01 to make sure that it is the protocol version
                             */
                            if (0 == attribute.compareTo("01")) {
                                // hexToBytes throws IllegalArgumentException if these four
                                // characters are not hex, as in "01zz00".
                                byte[] dataContent = HexUtils.hexToBytes(rawContent);
                                ProtocolInfoParser.parse(dataContent);
                                // Stored for HANDLE_PROTOCOL_VERSION, which checks it and passes
                                // it to createConnection.
                                session.protocolVersion = ByteUtils
                                        .toHexString(dataContent);
                                // Moves READ_PROTOCOL_INFO to HANDLE_PROTOCOL_VERSION, whose
                                // handler starts the protocol connection.
                                event = SessionEvent.receivedProtocolInfo;
                            }
                        } else {
                            // unexpectedResponse moves READ_PROTOCOL_INFO straight to IDLE without
                            // passing through the disconnect handler.
                            event = SessionEvent.unexpectedResponse;
                        }
                    }
                    break;
                case "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED":
                    // A finished write matters only in WRITE_APP_PROTOCOL, where it triggers the
                    // protocol info read.
                    if (session.getCurrentState() == SessionState.WRITE_APP_PROTOCOL) {
                        // Moves to READ_PROTOCOL_INFO, whose handler issues the version read.
                        event = SessionEvent.readProtocolInfo;

                    }
                    break;
            }
        }

        if (event != null) {
            // Submitted last, so every state check above saw the state from before this broadcast.
            session.submit(event);
        }
    }

    @Override
    protected void defineTransitions() {
        // Each handler either starts the GATT step its state names or submits the next event;
        // failures are routed into the disconnect event, whose handler does all error reporting.
        stateMachine
                .onState(SessionState.IDLE, new StateHandler<ProtocolSession>() {
                    // IDLE does nothing; the next step comes from onBroadcast.
                    @Override
                    public void handle(ProtocolSession context) {}
                })
                .onEvent(SessionEvent.disconnect, new StateHandler<BleOperation>() {
                    // Worked cases: 409 sets operationError, so the GATT service is disconnected
                    // before the report; 406 with no stack reports without disconnecting; 412 sets
                    // neither flag and is reported as is.
                    @Override
                    public void handle(BleOperation context) {
                        // Code 406 counts as a good disconnect only while a protocol connection
                        // exists and is connected. Code 409 always counts as an operation error.
                        boolean goodDisconnect = false;
                        boolean operationError = false;
                        if (session.error != null) {
                            switch (session.error.getCode()) {
                                case 406:
                                    // stack is set only in HANDLE_PROTOCOL_VERSION; before that
                                    // step it is null, so a 406 earlier in the handshake is never
                                    // a good disconnect.
                                    goodDisconnect =
                                            stack != null && stack.isConnected();

                                    break;
                                case 409:
                                    operationError = true;
                                    break;
                            }
                            // Every error through this handler is reported as retryable, and
                            // reportError still passes on only the first one of an attempt.
                            reportErrorWithDisconnect(session.error, true,
                                    operationError || goodDisconnect);

                        } else {
                            // A disconnect with no recorded error fails with code 400.
                            reportError(new BleException(400),
                                    true);
                        }
                    }
                })
                .onStateEntry(SessionState.CONNECTING,
                        new StateHandler<ProtocolSession>() {

                            @Override
                            public void handle(ProtocolSession context) {}
                        })
                .onState(SessionState.CONNECTED_WITH_SERVICES,
                        new StateHandler<ProtocolSession>() {
                            @Override
                            public void handle(ProtocolSession context) throws InvalidTransitionException {
                                log.logInfo("CONNECTED AND GOT SERVICES");
                                // Fires the next event at once, so this state is passed through
                                // without waiting for a broadcast.
                                context.deliver(SessionEvent.writeAppProtocol);

                            }
                        })

                .onState(SessionState.WRITE_APP_PROTOCOL, new StateHandler<ProtocolSession>() {
                    @Override
                    public void handle(ProtocolSession context) {
                        // Exactly one GATT service is expected. Any other count, or no
                        // characteristic found for CODE_1, disconnects.
                        Maybe<List<BluetoothGattService>> maybe = Maybe.ofNullable(service.getSupportedGattServices());
                        ByteArrayValue bytesValue = new ByteArrayValue(ByteArrayValue.CODE_1);
                        // key is the one passed to connect; its CODE_1 characteristic is only
                        // checked for presence, and its value is not written here.
                        GattCharacteristic gattcharacteristic = key
                                .getCharacteristic(bytesValue);

                        if (maybe.isPresent() && maybe.get().size() == 1
                                && gattcharacteristic != null) {

                            BluetoothGattService justinservice = maybe
                                    .get()
                                    .get(0);

                            // Looked up by UUID on the single service; the write below goes to
                            // this characteristic.
                            BluetoothGattCharacteristic
                                    appProtocolCharacteristic = justinservice
                                            .getCharacteristic(
                                                    UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

                            // A single TLV with tag 0 and value {1} is BER-encoded and written.
                            // Completion comes back as ACTION_DATA_WRITE_FINISHED.
                            TlvEntry entry = new TlvEntry(0L, new byte[] {1});

                            appProtocolCharacteristic
                                    .setValue(
                                            new BerCodec().encode(Collections.singletonList(entry)));

                            // On success the session stays in WRITE_APP_PROTOCOL until
                            // ACTION_DATA_WRITE_FINISHED arrives.
                            if (!service.writeCharacteristic(
                                    appProtocolCharacteristic)) {
                                // The log below still runs after a failed write.
                                context.submit(SessionEvent.disconnect);

                            }

                            log.logInfo("WRITE_APP_PROTOCOL");

                        } else {
                            // No error is stored on this path, so the disconnect handler reports
                            // whatever session.error already holds, or 400 when it is null.
                            context.submit(SessionEvent.disconnect);
                        }
                    }
                })
                .onState(SessionState.READ_PROTOCOL_INFO,
                        new StateHandler<ProtocolSession>() {
                            @Override
                            public void handle(ProtocolSession context) {
                                // The service list is fetched again rather than kept from the
                                // write step.
                                Maybe<List<BluetoothGattService>> maybe = Maybe.ofNullable(service.getSupportedGattServices());
                                // The same single-service check as the write step, but a miss here
                                // stores 409 first.
                                if (maybe.isPresent() && maybe.get().size() == 1) {
                                    BluetoothGattService justinservice = maybe
                                            .get()
                                            .get(0);
                                    BluetoothGattCharacteristic
                                            versionreadcharacteristichandle = justinservice
                                                    .getCharacteristic(
                                                            UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                                    // The value arrives later as ACTION_DATA_AVAILABLE and is
                                    // handled in onBroadcast.
                                    if (!service.readCharacteristic(
                                            versionreadcharacteristichandle)) {
                                        // A refused read stores no error either, so it gets the
                                        // same 400-or-earlier-error result as a refused write.
                                        context.submit(SessionEvent.disconnect);
                                    } else {
                                        log.logInfo(
                                                "VERSION INFO SUCCESSFULLY READ");

                                    }

                                } else {
                                    // Code 409 here makes the disconnect handler treat this as an
                                    // operation error.
                                    context.error = new BleException(409);

                                    context.submit(SessionEvent.disconnect);
                                }
                            }
                        })
                .onState(SessionState.HANDLE_PROTOCOL_VERSION,
                        new StateHandler<ProtocolSession>() {
                            @Override
                            public void handle(ProtocolSession context) {
                                log.logInfo("HANDLE_PROTOCOL_VERSION");
                                log.logInfo("Lock version: " + session.protocolVersion);

                                boolean invalidVersion = true;
                                // An empty or unsupported version fails with code 412.
                                if (!TextUtils.isEmpty(session.protocolVersion) && BleProtocols
                                        .isSupportedVersion(session.protocolVersion)) {
                                    invalidVersion = false;
                                } else {
                                    log.logInfo("Error managing received version");
                                }

                                // The previous connection is reset before either outcome, so a
                                // rejected version leaves none behind.
                                resetHandshake();

                                if (invalidVersion) {
                                    context.error = new BleException(412);
                                    log.logWarning(context.error.getMessage());
                                    // 412 is neither 406 nor 409, so the disconnect handler
                                    // reports it without disconnecting the GATT service.
                                    context.submit(SessionEvent.disconnect);

                                } else {
                                    // The new connection gets this handler's callback and the
                                    // shared gattState, so its results go to the same listener and
                                    // share the running flag that reportError checks.
                                    stack =
                                            BleProtocols
                                                    .createConnection(session.protocolVersion,
                                                            BluenetHandshakeHandler.this.context,
                                                            service,
                                                            callback, gattState);
                                    // createConnection may return null, in which case the session
                                    // disconnects instead of starting.
                                    if (stack == null) {
                                        // session.error is left as it is, so this reports 400
                                        // unless an earlier error is stored.
                                        context.submit(SessionEvent.disconnect);
                                        return;
                                    }
                                    // Hands the connect key to the new connection; the session
                                    // stays in HANDLE_PROTOCOL_VERSION, whose only transition is
                                    // disconnect.
                                    stack.setKey(key);
                                }

                            }
                        });
    }

 

    /**
     * The full path is IDLE, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO,
     * HANDLE_PROTOCOL_VERSION; unexpectedResponse leaves only READ_PROTOCOL_INFO, and
     * CONNECTED_WITH_SERVICES chains only writeAppProtocol.
     */
    @Override
    protected void createStateMachine() {
        // Built only once. Later calls keep the existing machine.
        if (stateMachine != null) {
            return;
        }
        // Events are accepted only along this nested path from IDLE. A disconnect returns to IDLE
        // from each state that chains it.
        stateMachine = StateMachineBuilder
                .from(SessionState.IDLE)
                .transitions(
                        StateMachineBuilder
                                .on(SessionEvent.connectedWithServices)
                                .to(SessionState.CONNECTED_WITH_SERVICES)
                                .chain(
                                        StateMachineBuilder
                                                .on(SessionEvent.writeAppProtocol)
                                                .to(SessionState.WRITE_APP_PROTOCOL)
                                                .chain(
                                                        StateMachineBuilder
                                                                .on(SessionEvent.readProtocolInfo)
                                                                .to(SessionState.READ_PROTOCOL_INFO)
                                                                .chain(
                                                                        StateMachineBuilder
                                                                                .on(SessionEvent.receivedProtocolInfo)
                                                                                .to(SessionState.HANDLE_PROTOCOL_VERSION)
                                                                                .chain(
                                                                                        StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)
                                                                                ),
                                                                        StateMachineBuilder.on(SessionEvent.unexpectedResponse).to(SessionState.IDLE),
                                                                        StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)

                                                                ),
                                                        StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)
                                                )
                                )
                ).executor(new SerialExecutor());
    }

}
