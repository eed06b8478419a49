/*
 * Answers command packets over a two-state link, returning a one-byte result code that may be
 * followed by tag data. processCommand parses the first byte and reads the current state from the
 * attached LinkOperation. It then validates the packet's length, runs the command against the
 * CardSession selected as key, and fires onOpen or onClose to move between READY and CONNECTED.
 * OPEN fetches a key from the KeySource by a UID built from the packet. READ TAG and WRITE TAG
 * reach the key's characteristics by a one-byte tag, subject to permission flags and the isSession
 * argument. CLOSE records an operation result in the CODE_11 characteristic. Outside an
 * HceStackCoordinator the link starts CONNECTED with the provider's default key already loaded.
 */
package app.ble;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;


/**
 * Handles the JustIN Mobile protocol commands (OPEN, CLOSE, READ TAG, WRITE TAG).
 * <p>
 * This class inner workings are centered around a finite state machine with a READY and a
 * CONNECTED state.
 */

public class JustinProtocol {
    private final Logger log = LoggerFactory.getLogger(JustinProtocol.class);
    /**
     * Only checked for its type during initialization, to decide whether the link opens
     * immediately.
     */
    private CoordinatorCallbacks callbacks;

    /**
     * Attached to the state machine; its current state is read on every command to choose the
     * branch, so it must remain the same object passed to fireEvent.
     */
    private LinkOperation state;
    private OperationOwner<LinkOperation> stateMachine;

    /**
     * Supplies the default key at start-up outside HCE, and the key with its write right for each
     * OPEN.
     */
    private KeySource keyProvider;
    /**
     * Null before a successful OPEN in HCE mode or after any failed key lookup; tag, CLOSE and kN
     * operations then throw StackStateException.
     */
    private CardSession key;
    /**
     * When false, writes are refused with NOT_FOUND, except writes to tag CODE_10 and to the
     * CODE_11 characteristic.
     */
    private boolean rwEnabled;

    private enum CommandType {Open, Close, ReadTag, WriteTag}

    private enum LinkState implements Labeled {READY, CONNECTED}

    private enum ProtocolEvent implements EventId {onOpen, onClose}

    /**
     * The byte code is the first, and often the only, byte of every response: 0x00, 0x01 or 0x02.
     */
    private enum ResultCode {
        SUCCESS((byte) 0x00),
        GENERIC_ERROR((byte) 0x01),
        NOT_FOUND((byte) 0x02);

        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return this.code;
        }
    }

    /**
     * Adds no members; it is the object whose state the state machine tracks.
     */
    private class LinkOperation extends BleOperation {
    }

    public JustinProtocol(CoordinatorCallbacks protocolCallbacks, KeySource keySource) {
        log.logInfo("Initializing JustIN Mobile Protocol layer");
        callbacks = protocolCallbacks;
        keyProvider = keySource;
        // Runs last, so callbacks and keyProvider are already set when it decides whether to load
        // the default key.
        initStateMachine();
        log.logInfo("JustIN Mobile Protocol layer initialized");
    }

    /**
     * The checks run in a fixed order and the first match decides the result. An unknown tag gives
     * NOT_FOUND. A notifiable characteristic is returned whatever its permissions. A non-readable
     * one gives NOT_FOUND. Outside a session, a missing READ_WITHOUT_SECURITY flag gives
     * GENERIC_ERROR.
     */
    private Pair<ResultCode, byte[]> readTagData(ByteArrayValue tag, boolean isSession) {
        if (key == null) {
            throw new StackStateException("Key wasn't initialized");
        }

        log.logInfo("JustIN Mobile Protocol layer (getTagData)");
        GattCharacteristic gattCharacteristic = key.getCharacteristic(tag);
        if (gattCharacteristic == null) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        } else if (gattCharacteristic.isNotifiable()) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): Sending " + gattCharacteristic.getHexValue());
            return new Pair<>(ResultCode.SUCCESS, gattCharacteristic.getValue());
        } else if (!gattCharacteristic.getPermissions().contains(GattCharacteristic.Permission.READABLE)) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): Tag not readable");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        } else if (!isSession && !gattCharacteristic.getPermissions().contains(GattCharacteristic.Permission.READ_WITHOUT_SECURITY)) {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): READ_WITHOUT_SECURITY flag missing while not in a session");
            return new Pair<>(ResultCode.GENERIC_ERROR, null);
        } else {
            log.logInfo("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): Sending " + gattCharacteristic.getHexValue());
            return new Pair<>(ResultCode.SUCCESS, gattCharacteristic.getValue());
        }
    }


    /**
     * Relies on validateReadTag having required exactly two bytes, so packet[1] is the tag number;
     * for example {0x02, 0x05} reads tag 0x05.
     */
    private Pair<ResultCode, byte[]> readTag(byte[] packet, boolean isSession) {
        if (key == null) {
            throw new StackStateException("No key is present or requested tag is not valid");
        }
        byte[] byteArrayTagNum = new byte[1];
        byteArrayTagNum[0] = packet[1];
        ByteArrayValue tagNum = new ByteArrayValue(byteArrayTagNum);
        return readTagData(tagNum, isSession);

    }

    /**
     * Only the first byte selects the command. A null or empty packet, or a first byte outside 0
     * to 3, throws StackStateException before the link state is consulted, so no response is
     * built.
     */
    private CommandType parseCommand(byte[] packet) {
        if (packet == null || packet.length < 1) {
            throw new StackStateException("Invalid JustIN Mobile Protocol Command size");
        }

        switch (packet[0]) {
            case 0:
                log.logInfo("JustIN Mobile Protocol layer, identified command OPEN for packet: " + ByteUtils.toHexString(packet));
                return CommandType.Open;
            case 1:
                log.logInfo("JustIN Mobile Protocol layer, identified command CLOSE for packet: " + ByteUtils.toHexString(packet));
                return CommandType.Close;
            case 2:
                log.logInfo("JustIN Mobile Protocol layer, identified command READ TAG for packet: " + ByteUtils.toHexString(packet));
                return CommandType.ReadTag;
            case 3:
                log.logInfo("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: " + ByteUtils.toHexString(packet));
                return CommandType.WriteTag;
            default:
                throw new StackStateException("Invalid JustIN Mobile Protocol Command Tag");
        }
    }


    /**
     * Follows the same check order as readTagData, except that a notifiable characteristic is
     * refused with GENERIC_ERROR and the WRITABLE and WRITE_WITHOUT_SECURITY flags replace the
     * read flags.
     */
    private ResultCode writeTagData(ByteArrayValue tagNum, byte[] tagValue, boolean isSession) {
        if (key == null) {
            throw new StackStateException("Key wasn't retrieved on initialization");
        }
        log.logInfo("JustIN Mobile Protocol layer (writeTagData)");
        GattCharacteristic gattCharacteristic = key.getCharacteristic(tagNum);

        if (gattCharacteristic == null) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code");
            return ResultCode.NOT_FOUND;
        } else if (gattCharacteristic.isNotifiable()) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): Forbidden");
            return ResultCode.GENERIC_ERROR;
        } else if (!gattCharacteristic.getPermissions().contains(GattCharacteristic.Permission.WRITABLE)) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): Tag not writable");
            return ResultCode.NOT_FOUND;
        } else if (!isSession && !gattCharacteristic.getPermissions().contains(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY)) {
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): WRITE_WITHOUT_SECURITY flag missing while not in a session");
            return ResultCode.GENERIC_ERROR;
        } else {
            // A write to the CODE_11 characteristic is stored as a new audit before the rwEnabled
            // check, so it succeeds even without write right.
            if (gattCharacteristic.getUuid().equals(new ByteArrayValue(ByteArrayValue.CODE_11))) {
                updateAudit(tagValue);
                return ResultCode.SUCCESS;
            }
            // This exemption compares the requested tag number, while the branch below compares
            // the characteristic's UUID.
            if (!rwEnabled && !tagNum.equals(new ByteArrayValue(ByteArrayValue.CODE_10))) {
                log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): R/W operation not enabled");
                return ResultCode.NOT_FOUND;
            }
            log.logInfo("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(gattCharacteristic.getUuid().value) + "): Got " + ByteUtils.toHexString(tagValue));
            // A CODE_10 value is not stored as sent: it is rebuilt into the CODE_11 audit. Other
            // tags have their value replaced and saved back into the key.
            if (gattCharacteristic.getUuid().equals(new ByteArrayValue(ByteArrayValue.CODE_10))) {
                updateLegacyAudit(tagValue);
            } else {
                if (gattCharacteristic.getUuid().equals(new ByteArrayValue(ByteArrayValue.CODE_11))) {
                    updateAudit(tagValue);
                } else {
                    gattCharacteristic.setValue(tagValue);
                    key.updateCharacteristic(gattCharacteristic);
                }
            }
            return ResultCode.SUCCESS;
        }
    }

    /**
     * validateClose has already required two bytes, so in processCommand the second byte is always
     * written as the operation result.
     */
    private ResultCode processClose(byte[] packet) {
        if (key == null) {
            throw new StackStateException("No key is present");
        }
        if (packet.length > 1) {
            updateOpResult(packet[1]);
        }
        return ResultCode.SUCCESS;
    }

    /**
     * The value is everything after the command and tag bytes. For example {0x03, 0x07, 0xAA,
     * 0xBB} writes {0xAA, 0xBB} to tag 0x07, and a two-byte packet writes an empty value.
     */
    private ResultCode writeTag(byte[] packet, boolean isSession) {
        if (key == null) {
            throw new StackStateException("No key is present or requested tag is not valid");
        }
        byte[] byteArrayTagNum = new byte[1];
        byteArrayTagNum[0] = packet[1];
        ByteArrayValue tagNum = new ByteArrayValue(byteArrayTagNum);
        byte[] byteArrayTagValue = new byte[packet.length - 2];
        System.arraycopy(packet, 2, byteArrayTagValue, 0, packet.length - 2);
        return writeTagData(tagNum, byteArrayTagValue, isSession);
    }

    /**
     * Declares READY as the initial state, onOpen leading to CONNECTED and onClose leading back to
     * READY, with events run through a SerialExecutor.
     */
    private void initStateMachine() {
        StateMachineBuilder builder = StateMachineBuilder.withInitialState(LinkState.READY);
        Transition[] transitions = new Transition[]{
                StateMachineBuilder.onEvent(ProtocolEvent.onOpen).to(LinkState.CONNECTED).then(
                        StateMachineBuilder.onEvent(ProtocolEvent.onClose).to(LinkState.READY))};

        stateMachine = builder.withTransitions(transitions).create(new SerialExecutor());
        state = new LinkOperation();
        stateMachine.attach(state);


        // Outside HCE the session is opened right away with the provider's key
        if (!(callbacks instanceof HceStackCoordinator)) {
            // Forced rather than fired, which puts the link in CONNECTED before any OPEN arrives,
            // so the first command may be a tag read or write.
            stateMachine.forceEvent(ProtocolEvent.onOpen, state);

            try {
                // A default key always grants write right. If loading fails, the link stays
                // CONNECTED with no key, and tag commands then throw.
                key = keyProvider.getKey();
                rwEnabled = true;
            } catch (Exception e) {
                log.logInfo("Failed retrieving Key: " + e.getLocalizedMessage());
                key = null;
            }
        }

    }

    /**
     * Replaces only the first byte of the CODE_11 value and keeps the rest, or creates a one-byte
     * value if it is empty. Failures inside the try, including a missing characteristic, are only
     * logged, so CLOSE still answers SUCCESS.
     */
    private void updateOpResult(byte opResult) {
        if (key == null) {
            throw new StackStateException("Key wasn't retrieved on initialization");
        }
        try {
            GattCharacteristic auditAndOpResult = key.getCharacteristic(new ByteArrayValue(ByteArrayValue.CODE_11));
            byte[] value = auditAndOpResult.getValue();
            if (value == null || value.length == 0) {
                auditAndOpResult.setValue(new byte[]{opResult});
            } else {
                value[0] = opResult;
                auditAndOpResult.setValue(value);
            }
            key.updateCharacteristic(auditAndOpResult);
            log.logInfo("JustIN Mobile Protocol layer, updateOpResult set as " + opResult);
        } catch (Exception e) {
            log.logDebug("JustIN Mobile Protocol layer,updateOpResult: " + e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the CODE_11 value from a 29-byte audit. Bytes 0-12 become TLV type 2 and bytes
     * 13-28 become TLV type 1, in that order. They are BER-encoded and preceded by the current
     * first byte of CODE_11 (0x00 if empty), so the stored operation result is kept.
     */
    private void updateLegacyAudit(byte[] audit) {
        if (key == null) {
            throw new StackStateException("Key wasn't retrieved on initialization");
        }
        // Thrown outside the try, so a wrong size reaches processCommand's caller instead of only
        // being logged.
        if (audit == null || audit.length != 29) {
            throw new StackStateException("Invalid legacy audit size");
        }
        try {
            GattCharacteristic auditAndOpResult = key.getCharacteristic(new ByteArrayValue(ByteArrayValue.CODE_11));
            byte[] value = auditAndOpResult.getValue();
            byte[] stack = new byte[13];
            System.arraycopy(audit, 0, stack, 0, 13);
            TlvEntry stackChange = new TlvEntry(2L, stack);

            byte[] uuid = new byte[16];
            System.arraycopy(audit, 13, uuid, 0, 16);
            TlvEntry userID = new TlvEntry(1L, uuid);

            List<TlvEntry> auditList = new ArrayList<>();
            auditList.add(stackChange);
            auditList.add(userID);

            byte lastOpValue = 0x00;
            if (value != null && value.length > 0) {
                lastOpValue = value[0];
            }

            byte[] encodedAudit = new BerCodec().encode(auditList);

            // Wrapped in StatusPayload before storing, the same way updateAudit stores a raw
            // audit.
            StatusPayload payload = new StatusPayload(ByteUtils.prepend(lastOpValue, encodedAudit));
            auditAndOpResult.setValue(payload.toByteArray());

            key.updateCharacteristic(auditAndOpResult);
        } catch (Exception e) {
            log.logDebug("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
        }
    }

    /**
     * On SUCCESS the code byte is followed by the data; for example SUCCESS with {0xAA, 0xBB}
     * gives {0x00, 0xAA, 0xBB}. Any other code gives one byte, such as {0x02} for NOT_FOUND, and
     * the data is ignored.
     */
    private byte[] buildResponse(Pair<ResultCode, byte[]> resultData) {
        byte[] response;
        byte[] header = new byte[1];
        header[0] = resultData.first.getCode();

        if (resultData.first == ResultCode.SUCCESS) {
            response = new byte[resultData.second.length + 1];
            System.arraycopy(header, 0, response, 0, 1);
            System.arraycopy(resultData.second, 0, response, 1, resultData.second.length);
        } else {
            response = header;
        }
        return response;
    }


    private byte[] closeResponse(ResultCode resultData) {
        byte[] response = new byte[1];
        response[0] = resultData.getCode();
        return response;
    }


    /**
     * Takes bytes 1 to 8 of the nine-byte packet as the UID, appends two bytes of its CRC-16, and
     * looks the key up by the hex string of those ten bytes.
     */
    private ResultCode processOpen(byte[] open) {
        byte[] rawUid = new byte[8];
        System.arraycopy(open, 1, rawUid, 0, 8);
        byte[] crc = Crc16.crc16(rawUid);
        // UID followed by the first and last CRC bytes
        byte[] completeRawUid = new byte[10];
        System.arraycopy(rawUid, 0, completeRawUid, 0, 8);
        completeRawUid[8] = crc[0];
        completeRawUid[9] = crc[crc.length - 1];
        String lookup = ByteUtils.toHexString(completeRawUid);
        try {
            Pair<CardSession, Boolean> rwKey = keyProvider.getKeyWithWriteRight(lookup);
            // The key and rwEnabled are only replaced when both parts are present; otherwise, as on
            // an exception, the key is cleared.
            if (rwKey.first != null && rwKey.second != null) {
                rwEnabled = rwKey.second.booleanValue();
                this.key = rwKey.first;
                return ResultCode.SUCCESS;
            } else {
                log.logDebug("Failed processing OPEN Command: Invalid key retrieved");
                this.key = null;
                return ResultCode.NOT_FOUND;
            }
        } catch (Exception e) {
            // Any exception from the lookup becomes NOT_FOUND, so OPEN processing never throws
            // from here.
            log.logInfo("Failed processing OPEN Command: " + e.getLocalizedMessage());
            this.key = null;
            return ResultCode.NOT_FOUND;
        }
    }


    /**
     * Replaces the whole CODE_11 value, first byte included, with the audit wrapped in
     * StatusPayload. A null or empty audit throws before anything changes.
     */
    private void updateAudit(byte[] audit) {
        if (key == null) {
            throw new StackStateException("Key wasn't retrieved on initialization");
        }
        if (audit == null || audit.length < 1) {
            throw new StackStateException("Invalid audit and opResult size");
        }
        try {
            GattCharacteristic auditAndOpResult = key.getCharacteristic(new ByteArrayValue(ByteArrayValue.CODE_11));

            StatusPayload payload = new StatusPayload(audit);
            auditAndOpResult.setValue(payload.toByteArray());

            key.updateCharacteristic(auditAndOpResult);
        } catch (Exception e) {
            log.logDebug("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
        }
    }


    /**
     * Throws when there is no key or the key lacks the CODE_2 characteristic, so a null return can
     * only come from that characteristic's own value.
     */
    private byte[] readKnTag() {
        ByteArrayValue tagNum = new ByteArrayValue(ByteArrayValue.CODE_2);
        if (key == null || key.getCharacteristic(tagNum) == null) {
            throw new StackStateException("Key wasn't initialized");
        }

        return key.getCharacteristic(tagNum).getValue();
    }

    /**
     * Builds a one-byte status response; closeResponse and writeResponse build the same bytes.
     */
    private byte[] statusResponse(ResultCode status) {
        byte[] response = new byte[1];
        response[0] = status.getCode();
        return response;
    }


    /**
     * Accepts only the exact two-byte form {0x01, opResult}; any failure answers GENERIC_ERROR
     * instead of throwing.
     */
    private ResultCode validateClose(byte[] packet) {
        if (packet == null) {
            log.logInfo("Invalid CLOSE is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length != 2) {
            log.logInfo("Invalid CLOSE size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != 1) {
            log.logInfo("Invalid CLOSE Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    private byte[] writeResponse(ResultCode status) {
        byte[] response = new byte[1];
        response[0] = status.getCode();
        return response;
    }


    /**
     * OPEN must be exactly nine bytes: the command byte 0x00 plus the eight UID bytes that
     * processOpen reads.
     */
    private ResultCode validateOpen(byte[] packet) {
        if (packet == null) {
            log.logInfo("Invalid OPEN is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length != 9) {
            log.logInfo("Invalid OPEN size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != 0) {
            log.logInfo("Invalid OPEN Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }


    /**
     * READ TAG must be exactly {0x02, tag}.
     */
    private ResultCode validateReadTag(byte[] packet) {
        if (packet == null) {
            log.logInfo("Invalid READ TAG is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length != 2) {
            log.logInfo("Invalid READ TAG size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != 2) {
            log.logInfo("Invalid READ TAG Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * WRITE TAG needs at least the command and tag bytes; the value after them may be empty.
     */
    private ResultCode validateWriteTag(byte[] packet) {
        if (packet == null) {
            log.logInfo("Invalid WRITE TAG is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length < 2) {
            log.logInfo("Invalid WRITE TAG size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != 3) {
            log.logInfo("Invalid WRITE TAG Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Throws StackStateException when no key is selected, as readKnTag also does when the CODE_2
     * characteristic is absent.
     */
    protected byte[] getKn() {
        if (key == null) {
            throw new StackStateException("No key selected, cannot provide kN");
        } else {
            return readKnTag();
        }
    }

    /**
     * Only InvalidTransitionException from the state machine is converted to StackStateException.
     * Exceptions from parsing, a null key or audit size checks propagate unchanged.
     */
    public byte[] processCommand(byte[] commandPacket, boolean isSession) {

        log.logInfo("JustIN Mobile Protocol layer, identifying command for packet: " + ByteUtils.toHexString(commandPacket));
        CommandType command = parseCommand(commandPacket);

        byte[] response;
        // The state is read once; events fired below change it only for the next call.
        LinkState currentState = (LinkState) state.getCurrentState();

        try {
            switch (currentState) {
                case READY:
                    // In READY only OPEN is served; anything else gets {0x01} and the state stays
                    // READY.
                    if (command == CommandType.Open) {
                        log.logInfo("JustIN Mobile Protocol layer, treating OPEN command: " + ByteUtils.toHexString(commandPacket));
                        ResultCode validation = validateOpen(commandPacket);
                        if (validation == ResultCode.SUCCESS) {
                            // A valid OPEN answers the lookup result as one byte: {0x00} on
                            // success, {0x02} when no key is found.
                            validation = processOpen(commandPacket);
                            response = statusResponse(validation);
                        } else {
                            // A malformed OPEN answers {0x01}, because buildResponse ignores the
                            // data for codes other than SUCCESS.
                            response = buildResponse(new Pair<>(validation, new byte[]{}));
                        }
                        log.logInfo("JustIN Mobile Protocol layer, responding to OPEN command: " + ByteUtils.toHexString(response));
                        // Fired whatever the result, so even a failed or malformed OPEN moves the
                        // link to CONNECTED; after a failed lookup the key is null.
                        stateMachine.fireEvent(ProtocolEvent.onOpen, state);
                    } else {
                        response = statusResponse(ResultCode.GENERIC_ERROR);
                        log.logInfo("JustIN Mobile Protocol layer, received something aside from OPEN when READY");
                    }
                    break;
                case CONNECTED:
                    switch (command) {
                        case Open:
                            // A repeated OPEN while CONNECTED is refused with {0x01} and leaves
                            // the key unchanged.
                            response = statusResponse(ResultCode.GENERIC_ERROR);
                            break;
                        case Close:
                            log.logInfo("JustIN Mobile Protocol layer, treating CLOSE command: " + ByteUtils.toHexString(commandPacket));
                            ResultCode validation = validateClose(commandPacket);
                            if (validation == ResultCode.SUCCESS) {
                                validation = processClose(commandPacket);
                                response = closeResponse(validation);
                            } else {
                                response = closeResponse(validation);
                            }
                            log.logInfo("JustIN Mobile Protocol layer, responding to CLOSE command: " + ByteUtils.toHexString(response));
                            // Also fired for an invalid CLOSE, so the link returns to READY in
                            // either case.
                            stateMachine.fireEvent(ProtocolEvent.onClose, state);
                            break;
                        case ReadTag:
                            log.logInfo("JustIN Mobile Protocol layer, treating READ TAG command: " + ByteUtils.toHexString(commandPacket));
                            ResultCode vali = validateReadTag(commandPacket);
                            if (vali == ResultCode.SUCCESS) {
                                // isSession is passed through to the permission checks; outside a
                                // session only tags flagged for access without security are
                                // served.
                                response = buildResponse(readTag(commandPacket, isSession));
                            } else {
                                response = buildResponse(new Pair<>(vali, new byte[]{}));
                            }
                            log.logInfo("JustIN Mobile Protocol layer, responding to READ TAG command: " + ByteUtils.toHexString(response));
                            break;
                        case WriteTag:
                            log.logInfo("JustIN Mobile Protocol layer, treating WRITE TAG command: " + ByteUtils.toHexString(commandPacket));
                            ResultCode validation2 = validateWriteTag(commandPacket);
                            if (validation2 == ResultCode.SUCCESS) {
                                // As with reads, isSession decides whether WRITE_WITHOUT_SECURITY
                                // is required.
                                validation2 = writeTag(commandPacket, isSession);
                                response = writeResponse(validation2);
                            } else {
                                response = writeResponse(validation2);
                            }
                            log.logInfo("JustIN Mobile Protocol layer, responding to WRITE TAG command: " + ByteUtils.toHexString(response));
                            break;
                        default:
                            throw new StackStateException("Unrecognized JustIN Mobile Protocol Stack status");
                    }
                    break;
                default:
                    throw new StackStateException("Unrecognized JustIN Mobile Protocol Stack status");
            }
        } catch (InvalidTransitionException ex) {
            log.logDebug("Invalid event, logic violation: " + ex.getLocalizedMessage());
            throw new StackStateException(ex.getLocalizedMessage());
        }
        return response;
    }

}
