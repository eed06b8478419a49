/*
 * Runs the BLE handshake for a key session. setKey registers a broadcast receiver and starts a
 * state machine; GATT broadcasts then drive it through enabling indications, writing the CODE_1
 * item, encrypting the nonce the peer returns, and reading the final status. Each state's handler
 * performs the GATT operation for its step, while the receiver turns the peer's replies into
 * events. The state machine and its SessionContext are static, so every instance shares them. The
 * outcome reaches the StateListener through onSuccess or onFailure, and the context ends at IDLE.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class responsible for executing all the steps involved in the BLE communication protocol. In
 * order to switch between the GATT characteristics, we must use a state machine which will perform
 * operations in order and will abort if any error occurs. The process is the following:
 * <ol>
 *     <li>Enable indications for the AT characteristic so we can receive data</li>
 *     <li>Once the descriptor has been written, write the IDD and AT token given by the
 *     {@code CardSession} and wait for the random string</li>
 *     <li>We encrypt the random string and write it back</li>
 *     <li>Once we have written the encrypted random string, we will receive a response and we have
 *     to notify that response to the listener.</li>
 * </ol>
 */
public class BleHandshakeController extends AbstractBleConnection {
    private final Logger logger = LoggerFactory.getLogger(BleHandshakeController.class);

    /**
     * Receives the result of each handshake: the status payload on success, or a BleException with
     * the connection flag.
     */
    private final StateListener listener;
    /**
     * Static and built only once, so the transition table built for the first instance is kept.
     * setUpStateCallbacks still attaches handlers to it for every new instance.
     */
    private static OperationOwner<SessionContext> stateMachine;
    /**
     * Per-handshake data shared by the handlers and the receiver: the current state, the nonce hex
     * sent by the peer, and the final status payload. Each construction replaces it.
     */
    private static SessionContext sessionContext;

    public BleHandshakeController(final Context context, final JustinBleService service, final StateListener listener, final ConnectionState gattState) {
        super(context, service, gattState);

        this.listener = listener;

        // The machine must exist before handlers can be attached, so building comes before
        // setUpStateCallbacks.
        buildStateMachine();
        setUpStateCallbacks();

        sessionContext = new SessionContext();
    }

    /**
     * Reports failure 406 only when leaving a state other than IDLE. Repeated disconnect
     * broadcasts or events after the session has ended therefore do not notify the listener again.
     */
    private void resetToIdle() {
        if (sessionContext.getState() != SessionState.IDLE) {
            sessionContext.setState(SessionState.IDLE);
            unregisterReceiver();
            listener.onFailure(new BleException(406), isConnected());
        }
    }

    /**
     * Valid paths: from IDLE only enableIndication is accepted. Every later state accepts
     * disconnect back to IDLE, and WRITE_IDD_AND_AT also returns to IDLE on unexpectedResponse.
     * The success path is ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM, PROCESS_OK.
     */
    private void buildStateMachine() {
        if (stateMachine != null) {
            return;
        }

        // Each transition lists the transitions allowed from the state it leads to
        stateMachine = StateMachineBuilder
                .from(SessionState.IDLE)
                .withTransitions(
                        StateMachineBuilder.on(SessionEvent.enableIndication).to(SessionState.ENABLE_INDICATION).then(
                                StateMachineBuilder.on(SessionEvent.writeIddAndAt).to(SessionState.WRITE_IDD_AND_AT).then(
                                        StateMachineBuilder.on(SessionEvent.writeIddAndAtAck).to(SessionState.WRITE_SIGNED_RANDOM).then(
                                                StateMachineBuilder.on(SessionEvent.writeRandomSignedAck).to(SessionState.PROCESS_OK).then(
                                                        StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)),
                                                StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)),
                                        StateMachineBuilder.on(SessionEvent.unexpectedResponse).to(SessionState.IDLE),
                                        StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)),
                                StateMachineBuilder.on(SessionEvent.disconnect).to(SessionState.IDLE)))
                .withExecutor(new SerialExecutor());
    }

    private  void registerGattReceiver(){
        // Created once and then reused. setKey unregisters it before calling this method, so
        // repeated setKey calls do not stack registrations.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast that arrives while the GATT state is not running is answered
                    // with failure 407 and otherwise ignored, for example after PROCESS_OK has
                    // cleared the running flag.
                    if (!gattState.isRunning()){
                        listener.onFailure(new BleException(407), false);
                        return;
                    }
                    final String action = intent.getAction();
                    if ("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                        gattState.setConnected(true);
                    } else if ("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                        
                        logger.logInfo("ACTION_GATT_DISCONNECTED received");
                        gattState.setConnected(false);
                        // Both the shared GATT state and this connection's flag are cleared before
                        // resetToIdle reports the failure.
                        connected = false;
                        resetToIdle();
                    } else if ("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                        
                        logger.logInfo("ACTION_GATT_WROTE_DESCRIPTOR received");
                        // The descriptor write that enables indications has completed, so the
                        // CODE_1 item can now be written.
                        sessionContext.submit(SessionEvent.writeIddAndAt);
                    } else if ("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                        String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                        logger.logInfo("ACTION_DATA_AVAILABLE: " + data);

                        if (sessionContext.getState() == SessionState.WRITE_IDD_AND_AT) {
                            // A valid reply is 34 hex chars: the prefix "03" plus 32 chars, which
                            // is 16 bytes, one AES block for the unpadded encryption in
                            // WRITE_SIGNED_RANDOM. Any other reply returns to IDLE through
                            // unexpectedResponse.
                            if (data.length() == 34 && data.substring(0,2).compareTo("03") == 0) {
                                sessionContext.randomNonce = data.substring(2);
                                sessionContext.submit(SessionEvent.writeIddAndAtAck);
                            } else {
                                sessionContext.submit(SessionEvent.unexpectedResponse);
                            }
                        } else if (sessionContext.getState() == SessionState.WRITE_SIGNED_RANDOM) {
                            String randomNonce = sessionContext.randomNonce;
                            // The nonce is cleared before the reply is checked, so no later reply
                            // can reuse it. The local copy still feeds the audit entry built
                            // below.
                            sessionContext.randomNonce = null;
                            // A reply that is too short or lacks the "05" prefix is dropped
                            // without an event, so the state stays at WRITE_SIGNED_RANDOM.
                            if (data.length() < 4 || data.substring(0, 2).compareTo("05") != 0) {
                                return;
                            }

                            // Characters 2 and 3 hold the status byte; for example, "0501" gives
                            // 0x01.
                            String respString = data.substring(2, 4);
                            Byte resp = null;
                            if (HexUtils.isHex(respString)) {
                                resp = HexUtils.hexToByte(respString);
                            }

                            if (resp == null) {
                                return;
                            }

                            byte[] audits = null;
                            List<TlvEntry> tlvEntries = new ArrayList<>();
                            try {
                                // Anything after the status byte is decoded as BER TLV entries.
                                // Six or more chars means at least one byte follows the status.
                                if (data.length() >= 6) {
                                    for (TlvEntry entry : new BerCodec().decode(HexUtils.hexToBytes(data.substring(4)))) {
                                        // An id 1 entry of length 16 is paired with an id 2 entry
                                        // holding the first 26 hex chars (13 bytes) of the nonce.
                                        // Each qualifying entry re-encodes the whole accumulated
                                        // list into audits.
                                        if (entry.getId() == 1L && randomNonce.length() >= 26 && entry.getLength() == 16) {
                                            TlvEntry chap = new TlvEntry(2L, HexUtils.hexToBytes(randomNonce.substring(0, 26)));
                                            tlvEntries.add(entry);
                                            tlvEntries.add(chap);
                                            audits = new BerCodec().encode(tlvEntries);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                
                                // A malformed TLV tail only loses the audits; the status byte is
                                // still reported.
                                logger.logDebug("Error parsing audits: " + e.getLocalizedMessage());
                            }
                            // The payload is the status byte alone, or the status byte followed by
                            // the encoded audit entries.
                            sessionContext.statusPayload = new StatusPayload(audits == null ? new byte[]{resp} : ByteUtils.prepend(resp, audits));

                            sessionContext.submit(SessionEvent.writeRandomSignedAck);
                        }
                    } else if ("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                        
                        // This broadcast only clears the connection flag and submits no event.
                        connected = false;
                        logger.logInfo("ACTION_DATA_WRITE_FINISHED");
                    }
                }
            };
        }

        // The registerReceiver overload that takes flags exists from API 33 (TIRAMISU).
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        IntentFilter filter = BleProtocols.buildGattIntentFilter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

    }

    /**
     * Attaches one handler per state, run when the machine enters that state, plus one for every
     * disconnect event. Each handler starts the GATT operation for its step and returns; the
     * matching broadcast in the receiver then submits the next event.
     */
    private void setUpStateCallbacks() {
        stateMachine
                .onState(SessionState.ENABLE_INDICATION, new StateHandler<SessionContext>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void handle(SessionContext state) {
                        
                        logger.logInfo(String.format("CALLBACK RANDOM NONCE READ: %s", state.randomNonce));
                        Maybe<List<BluetoothGattService>> maybeGattService = Maybe.ofNullable(service.getSupportedGattServices());
                        // Exactly one supported GATT service is expected. A null list, an empty
                        // list or several services lead to disconnect.
                        if (maybeGattService.isPresent() && maybeGattService.get().size() == 1) {
                            BluetoothGattCharacteristic notifyCharac = maybeGattService.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                            // On success nothing is submitted here; the
                            // ACTION_GATT_WROTE_DESCRIPTOR broadcast advances the machine to
                            // WRITE_IDD_AND_AT.
                            if (!service.setCharacteristicIndication(notifyCharac, true)) {
                                logger.logInfo("Impossible to enable indications, disconnecting...");
                                state.submit(SessionEvent.disconnect);
                            } else {
                                logger.logInfo("NOTIFICATION SUCCESSFULLY ENABLED");
                            }
                        } else {
                            logger.logInfo("GATT services not found, disconnecting...");
                            state.submit(SessionEvent.disconnect);
                        }

                    }
                })
                .onState(SessionState.WRITE_IDD_AND_AT, new StateHandler<SessionContext>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void handle(SessionContext state) {
                        Maybe<List<BluetoothGattService>> maybeGattService = Maybe.ofNullable(service.getSupportedGattServices());
                        // The session's CODE_1 item is required. Without it, or without the single
                        // service, the handshake disconnects.
                        GattCharacteristic iddGattObject = session.getItem(new ByteArrayValue(ByteArrayValue.CODE_1));
                        if (maybeGattService.isPresent() && maybeGattService.get().size() == 1 && iddGattObject != null) {
                            BluetoothGattCharacteristic bleMetaGattObject = maybeGattService.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                            // The written value is the byte 0x02 followed by the CODE_1 item's
                            // bytes. The peer answers through ACTION_DATA_AVAILABLE.
                            bleMetaGattObject.setValue(ByteUtils.prepend(HexUtils.hexToByte("02"), iddGattObject.getValue()));
                            // A failed write submits disconnect, and the log line below still
                            // runs.
                            if (!service.writeCharacteristic(bleMetaGattObject)) {
                                state.submit(SessionEvent.disconnect);
                            }
                            logger.logInfo("WROTE IDD AND AT: " + state.getState().name());
                        } else {
                            state.submit(SessionEvent.disconnect);
                        }
                    }
                })
                .onState(SessionState.READ_RANDOM_NONCE, new StateHandler<SessionContext>() {
                    @Override
                    public void handle(SessionContext state) throws InvalidTransitionException {
                        state.deliver(SessionEvent.writeRandomSigned);
                    }
                })
                .onState(SessionState.WRITE_SIGNED_RANDOM, new StateHandler<SessionContext>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void handle(SessionContext state) {
                        logger.logInfo("NOTIFICATION WROTE CALLBACK RECEIVED");
                        Maybe<List<BluetoothGattService>> maybeGattService = Maybe.ofNullable(service.getSupportedGattServices());
                        if (maybeGattService.isPresent() && maybeGattService.get().size() == 1) {
                            BluetoothGattCharacteristic bleMetaGattObject = maybeGattService.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

                            // The CODE_2 item supplies the key. If it is absent, the handler
                            // returns without submitting any event.
                            GattCharacteristic keyGattObject = session.getItem(new ByteArrayValue(ByteArrayValue.CODE_2));
                            if (keyGattObject == null) {
                                return;
                            }
                            byte[] regKey = keyGattObject.getValue();

                            // The 16-byte nonce is encrypted with AES-CBC without padding, which
                            // needs a length that is a multiple of 16; the 34-char check in the
                            // receiver guarantees this.
                            byte[] encryptedNonce = AesCipher.encryptNoPadding(HexUtils.hexToBytes(state.randomNonce), regKey, AesCipher.getDefaultKey(),
                                    AesCipher.CipherMode.CBC);
                            // The ciphertext is prefixed with the byte 0x04 and written to the
                            // same characteristic as the CODE_1 item. The reply is handled in the
                            // receiver's WRITE_SIGNED_RANDOM branch.
                            bleMetaGattObject.setValue(ByteUtils.prepend(HexUtils.hexToByte("04"), encryptedNonce));
                            if (!service.writeCharacteristic(bleMetaGattObject)) {
                                state.submit(SessionEvent.disconnect);
                            }
                            logger.logInfo("ENCRYPTED RANDOM WROTE");
                        } else {
                            state.submit(SessionEvent.disconnect);
                        }
                    }
                })
                .onState(SessionState.PROCESS_OK, new StateHandler<SessionContext>() {
                    @Override
                    public void handle(SessionContext state) {
                        logger.logInfo("ENTER PROCESS_OK");

                        // ACCEPTED and REJECTED both count as a completed handshake and go to
                        // onSuccess. Other status bytes become failures: 1 gives 414, 5 gives 402,
                        // and anything else gives 400.
                        final ResponseCode.Status status = ResponseCode.fromByte(state.statusPayload.getStatus().byteValue());

                        if (status == ResponseCode.Status.ACCEPTED || status == ResponseCode.Status.REJECTED) {
                            listener.onSuccess(state.statusPayload);
                        } else {
                            switch (state.statusPayload.getStatus()) {
                                case 1:
                                    listener.onFailure(new BleException(414), false);
                                    break;
                                case 5:
                                    listener.onFailure(new BleException(402), false);
                                    break;
                                default:
                                    listener.onFailure(new BleException(400), false);
                                    break;
                            }
                        }
                        // Cleanup sets IDLE directly instead of submitting disconnect. Submitting
                        // disconnect would run resetToIdle from PROCESS_OK and send a failure
                        // after the result.
                        unregisterReceiver();
                        gattState.setRunning(false);
                        sessionContext.setState(SessionState.IDLE);
                        session = null;
                    }
                })
                .onEvent(SessionEvent.disconnect, new StateHandler<SessionContext>() {
                    @Override
                    public void handle(SessionContext state) {
                        // Runs on every disconnect event; the session is dropped after
                        // resetToIdle.
                        resetToIdle();
                        session = null;
                    }
                });
    }

    /**
     * Starts a handshake for the given session. The receiver is registered before enableIndication
     * is submitted, so the descriptor-write broadcast cannot arrive unheard.
     */
    @Override
    public void setKey(CardSession session) {
        this.session = session;
        this.connected = true;
        unregisterReceiver();
        registerGattReceiver();

        sessionContext.reset();

        // Forced to IDLE before start, because IDLE is the only state that accepts
        // enableIndication.
        sessionContext.setState(SessionState.IDLE);
        stateMachine.start(true, sessionContext);
        sessionContext.submit(SessionEvent.enableIndication);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        sessionContext.setState(SessionState.IDLE);
    }
}
