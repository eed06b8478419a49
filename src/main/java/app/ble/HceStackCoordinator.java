/*
 * Answers card-emulation command APDUs through a LinkStack and reports each session's outcome to
 * the listener set in HceSettings. It passes itself to the stack as key source and callbacks.
 * getKeyWithWriteRight records the chosen key and its encoding; onDataReceived then runs
 * processResponse, which reads the status item from that key and turns it into an event or an
 * error. setErrorCode changes the code used when the status gives no specific one, and
 * releaseStack makes later processApdu calls throw.
 */
package app.ble;

import android.util.Pair;

import com.saltosystems.justinmobile.sdk.hce.HceSettings;


public class HceStackCoordinator implements KeySource, CoordinatorCallbacks {

    private KeyRetriever keyRetriever;
    private LinkStack stack;
    private CardSession key;
    private String selectedKey;
    private String retrievedKeyHex;
    private int errorCode = 400;
    private final Logger log = LoggerFactory.getLogger(HceStackCoordinator.class);

    /**
     * Only STACK_0100 builds a stack and requires a KeyRetriever; any other version leaves stack
     * null, so every processApdu call on this instance throws.
     */
    public HceStackCoordinator(StackVersionDetector.StackVersion version) {
        log.logInfo("Initializing HceStackCoordinator layer");
        switch (version) {
            case STACK_0100:
                stack = new LinkStack(this, this);
                keyRetriever = HceSettings.getKeyRetriever();
                if (keyRetriever == null) {
                    throw new StackStateException("Cannot retrieve Key: No KeyRetriever defined");
                }
                log.logInfo("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;
            case STACK_UNKNOWN:
                log.logDebug("HceStackCoordinator error: Unknown stack version");
                break;
            default:
                break;
        }
        log.logInfo("HceStackCoordinator layer initialized");
    }

    /**
     * Each early return skips the listener entirely: no key, no item tagged CODE_11, no listener,
     * or no selected key. Accepted and rejected statuses go to onEvent with the payload; any other
     * status becomes an error.
     */
    private void processResponse() {

        if (key == null) {
            log.logInfo("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }

        if (!key.containsTag(new ByteArrayValue(ByteArrayValue.CODE_11))) {
            log.logDebug("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        SessionEventListener callback = HceSettings.getSessionListener();
        if (callback == null) {
            log.logDebug("HceStackCoordinator error: No user callback defined!");
            return;
        }

        if (selectedKey == null) {
            log.logDebug("HceStackCoordinator error: Opening failed prior to selecting a key!");
            return;
        }

        final GattCharacteristic characteristicResponse = key.getItem(new ByteArrayValue(ByteArrayValue.CODE_11));

        // retrievedKeyHex is the encoding taken when the key was retrieved. A different encoding now means
        // the key changed during the session, which only AuditingCallback listeners are told.
        if (!retrievedKeyHex.equalsIgnoreCase(key.encodeToString())) {
            if (callback instanceof AuditingCallback) {
                ((AuditingCallback) callback).onKeyChanged(key, selectedKey);
            }
        }

        BleException exception;
        if (characteristicResponse.getValue() != null && characteristicResponse.getValue().length > 0) {
            StatusPayload payload = new StatusPayload(characteristicResponse.getValue());
            Byte result = payload.getStatus();
            final ResponseCode.Status responseStatus = ResponseCode.fromByte(result);
            if (responseStatus == ResponseCode.Status.ACCEPTED
                    || responseStatus == ResponseCode.Status.REJECTED) {
                callback.onEvent(payload.getPayload(), selectedKey);
                return;
            }
            // Status byte 1 maps to 414 and 5 to 402; any other status, like a missing or empty
            // value, uses errorCode, which is 400 unless setErrorCode changed it.
            switch (result) {
                case 1: {
                    exception = new BleException(414);
                    break;
                }
                case 5: {
                    exception = new BleException(402);
                    break;
                }
                default: {
                    exception = new BleException(errorCode);
                }
            }
        } else {
            exception = new BleException(errorCode);
        }
        callback.onError(exception, selectedKey);
    }

    @Override
    public CardSession getKey() {
        throw new UnsupportedOperationException("This version only supports rw keys");
    }

    @Override
    public Pair<CardSession, Boolean> getKeyWithWriteRight(String selectedKey) {
        // selectedKey is stored before retrieval, so it stays set even when the retriever returns
        // null and this throws. retrievedKeyHex becomes the baseline processResponse compares
        // against.
        this.selectedKey = selectedKey;
        key = keyRetriever.retrieve(selectedKey);
        Boolean writeRight = HceSettings.getWriteRight();
        if (key == null) {
            throw new StackStateException("Cannot retrieve Key: KeyRetriever returned null");
        }
        retrievedKeyHex = key.encodeToString();
        return new Pair<>(key, writeRight);
    }

    public void onDataReceived() {
        processResponse();
    }

    public void setErrorCode(final int code) {
        errorCode = code;
    }

    public byte[] processApdu(final byte[] commandApdu) {
        if (stack == null) {
            throw new StackStateException("HceStackCoordinator error: NO stack initialized");
        }
        return stack.send(commandApdu);
    }

    public void releaseStack() {
        stack = null;
    }

}
