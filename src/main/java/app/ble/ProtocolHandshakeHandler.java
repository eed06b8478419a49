/*
 * Runs the first stage of a BLE connection. Once the GATT services are known, it reads the
 * protocol-info characteristic, checks the version and builds the matching protocol stack, which
 * then receives the key. onBroadcast turns GATT broadcast intents into session events. The state
 * machine from createStateMachine, with handlers from defineTransitions, moves through IDLE,
 * CONNECTED_WITH_SERVICES, READ_PROTOCOL_INFO and HANDLE_PROTOCOL_VERSION in that order. Failures
 * fire disconnect, usually after setting session.error, and its handler reports the error and
 * returns the machine to IDLE.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;


public class ProtocolHandshakeHandler extends BaseConnection {

    private final Logger log = LoggerFactory.getLogger(ProtocolHandshakeHandler.class);

    public ProtocolHandshakeHandler(
            final Context context,
            final JustinBleService service,
            final DiscoveredDevice device
    ) {
        super(context, service, device);
    }

    /**
     * Each action updates gattState or the session; intents without an action, and actions not
     * listed, are ignored.
     */
    @Override
    protected void onBroadcast(final Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        log.logInfo("Action: " + action + " State: " + session.getState());
        switch (action) {
            case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                // Clears every pending callback and message on handler once connected, so work
                // queued before the connection does not run after it.
                handler.removeCallbacksAndMessages(null);
                gattState.setConnected(true);
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                gattState.setConnected(false);
                // A disconnect while idle is not reported. Otherwise error 406 is set first, so
                // the disconnect handler reports it instead of the generic 400.
                if (session.getState() != SessionState.IDLE) {
                    log.logInfo("ACTION_GATT_DISCONNECTED received");
                    session.error = new BleException(406);
                    session.trigger(SessionEvent.disconnect);
                }
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED": {
                // Services only count while gattState is both running and connected; otherwise the
                // event is logged and dropped.
                if (gattState.isRunning() && gattState.isConnected()) {
                    log.logInfo("Triggering connectedWithServices when: " + session.getState().name());
                    session.trigger(SessionEvent.connectedWithServices);
                } else {
                    log.logWarning(String.format("Triggered connectedWithServices when running: %s and connected: %s",
                            gattState.isRunning(), gattState.isConnected()));
                }
                break;
            }
            case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE": {
                final String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                log.logInfo("Received data: " + data + " " + ProtocolHandshakeHandler.class.getName());
                // Only the reply to the protocol-info read is handled; data arriving in any other
                // state is ignored.
                if (session.getState() != SessionState.READ_PROTOCOL_INFO) {
                    log.logInfo("New data and not in READ_PROTOCOL_INFO");
                    return;
                }
                // The reply is six hex characters: a two-character command and a four-character
                // value, decoded to two bytes. Example: for "01" followed by four hex digits, the
                // two bytes are parsed, their hex string becomes protocolVersion, and
                // receivedProtocolInfo moves to HANDLE_PROTOCOL_VERSION. Six characters with
                // another command trigger nothing; any other length fires unexpectedResponse.
                if (data.length() == 6) {
                    final String command = data.substring(0, 2);
                    final String value = data.substring(2);
                    if (command.compareTo("01") == 0) {
                        final byte[] buffer = HexUtils.hexToBytes(value);
                        ProtocolInfoParser.parse(buffer);
                        session.protocolVersion = ByteUtils.toHexString(buffer);
                        log.logInfo("trigger receivedProtocolInfo");
                        session.trigger(SessionEvent.receivedProtocolInfo);
                    }
                } else {
                    session.trigger(SessionEvent.unexpectedResponse);
                }
                break;
            }
        }
    }

    @Override
    protected void defineTransitions() {
        stateMachine
                .onEnter(SessionState.IDLE, new StateHandler<ProtocolSession>() {
                    @Override
                    public void handle(final ProtocolSession session) {
                    }
                })
                .onEvent(SessionEvent.disconnect, new StateHandler<BleOperation>() {
                    @Override
                    public void handle(final BleOperation context) {
                        if (session.error != null) {
                            boolean requestDisconnection = false;
                            switch (session.error.getCode()) {
                                case 409:
                                    requestDisconnection = true;
                                    break;
                                case 406:
                                    requestDisconnection = (stack != null && stack.isConnected());
                                    break;
                            }
                            reportErrorWithDisconnect(session.error, true, requestDisconnection);
                        } else {
                            reportError(new BleException(400), true);
                        }
                    }
                })
                .onStateEntry(SessionState.CONNECTING, new StateHandler<ProtocolSession>() {
                    @Override
                    public void handle(final ProtocolSession session) {
                    }
                })
                .onEnter(SessionState.CONNECTED_WITH_SERVICES, new StateHandler<ProtocolSession>() {
                    @Override
                    public void handle(final ProtocolSession session) throws InvalidTransitionException {
                        log.logInfo("CONNECTED AND GOT SERVICES");
                        // Entering this state moves straight on to READ_PROTOCOL_INFO;
                        // triggerOrThrow can throw InvalidTransitionException out of this handler.
                        session.triggerOrThrow(SessionEvent.readProtocolInfo);
                    }
                })
                .onEnter(SessionState.READ_PROTOCOL_INFO, new StateHandler<ProtocolSession>() {
                    @Override
                    public void handle(final ProtocolSession session) {
                        log.logInfo("READ_PROTOCOL_INFO");
                        // Exactly one service must be present, and its protocol-info
                        // characteristic is read. The reply is expected as an
                        // ACTION_DATA_AVAILABLE broadcast, which onBroadcast only accepts in this
                        // state.
                        final Maybe<List<BluetoothGattService>> servicesMaybe = Maybe.ofNullable(service.getSupportedGattServices());
                        if (servicesMaybe.isPresent() && servicesMaybe.get().size() == 1) {
                            // This local service shadows the field, so the read below goes through
                            // ProtocolHandshakeHandler.this.service.
                            final BluetoothGattService service = servicesMaybe.get().get(0);
                            final BluetoothGattCharacteristic commandCharacteristic = service
                                    .getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                            // If the read cannot be started, disconnect fires without setting an
                            // error here.
                            if (!ProtocolHandshakeHandler.this.service.readCharacteristic(commandCharacteristic)) {
                                session.trigger(SessionEvent.disconnect);
                            } else {
                                log.logInfo("VERSION INFO SUCCESSFULLY READ");
                            }
                        } else {
                            // No service list, or a list without exactly one service, gives 409,
                            // which makes the disconnect handler request disconnection.
                            log.logInfo("NO_SERVICES_FOUND_ERROR");
                            session.error = new BleException(409);
                            session.trigger(SessionEvent.disconnect);
                        }
                    }
                })
                .onEnter(SessionState.HANDLE_PROTOCOL_VERSION, new StateHandler<ProtocolSession>() {
                    @Override
                    public void handle(final ProtocolSession session) {
                        log.logInfo("HANDLE_PROTOCOL_VERSION");
                        boolean invalidVersion = false;
                        log.logInfo("lock version: " + ProtocolHandshakeHandler.this.session.protocolVersion);
                        // A null, empty or unsupported version is only flagged here;
                        // resetHandshake still runs before either outcome.
                        if (TextUtils.isEmpty(ProtocolHandshakeHandler.this.session.protocolVersion) ||
                                !BleProtocols.isSupportedVersion(ProtocolHandshakeHandler.this.session.protocolVersion)) {
                            log.logInfo("Error managing received version");
                            invalidVersion = true;
                        }
                        resetHandshake();
                        if (invalidVersion) {
                            // 412 is neither 409 nor 406, so its disconnect report does not
                            // request disconnection.
                            session.error = new BleException(412);
                            log.logWarning(session.error.getMessage());
                            session.trigger(SessionEvent.disconnect);
                        } else {
                            // The new stack shares context, service, callback and gattState with
                            // this handler and then receives the key. If createConnection returns
                            // null, the handshake disconnects.
                            stack = BleProtocols.createConnection(ProtocolHandshakeHandler.this.session.protocolVersion,
                                    context, service, callback, gattState);
                            if (stack == null) {
                                session.trigger(SessionEvent.disconnect);
                            } else {
                                stack.setKey(key);
                            }
                        }
                    }
                });
    }

    /**
     * Built only once; later calls keep the existing machine. Each then list holds transitions out
     * of the state just reached, giving the chain IDLE to CONNECTED_WITH_SERVICES to
     * READ_PROTOCOL_INFO to HANDLE_PROTOCOL_VERSION, with disconnect leading back to IDLE from
     * each of the last three.
     */
    @Override
    protected void createStateMachine() {
        if (stateMachine != null) {
            return;
        }
        stateMachine = StateMachineBuilder
                .startingAt(SessionState.IDLE)
                .withTransitions(new Transition[]{
                        StateMachineBuilder.on(SessionEvent.connectedWithServices).goTo(SessionState.CONNECTED_WITH_SERVICES)
                                .then(new Transition[]{
                                        StateMachineBuilder.on(SessionEvent.readProtocolInfo).goTo(SessionState.READ_PROTOCOL_INFO)
                                                .then(new Transition[]{
                                                        StateMachineBuilder.on(SessionEvent.receivedProtocolInfo).goTo(SessionState.HANDLE_PROTOCOL_VERSION)
                                                                .then(new Transition[]{StateMachineBuilder.on(SessionEvent.disconnect).goTo(SessionState.IDLE)}),
                                                        StateMachineBuilder.on(SessionEvent.disconnect).goTo(SessionState.IDLE)
                                                }),
                                        StateMachineBuilder.on(SessionEvent.disconnect).goTo(SessionState.IDLE)
                                })
                })
                .build(new SerialExecutor());
    }

}
