/*
 * Per-session data on top of BleOperation. reset clears the nonce and status but leaves the
 * machine state alone, so callers must set that separately.
 */
package app.ble;

/**
 * The state of one 0100 handshake: its state, the lock's random nonce and the final status.
 */
public class SessionContext extends BleOperation {
    public String randomNonce;
    public StatusPayload statusPayload;

    public Labeled getState() {
        return getCurrentState();
    }

    public void setState(Labeled state) {
        setCurrentState(state);
    }

    public void reset() {
        randomNonce = null;
        statusPayload = null;
    }
}
