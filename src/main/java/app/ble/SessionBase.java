/*
 * A session operation carrying a public error field. Its state and event methods delegate to
 * BleOperation's getCurrentState, submit and deliver.
 */
package app.ble;

/**
 * A handshake session run by a state machine, with the error that ends it.
 */
public class SessionBase extends BleOperation {
    public BleException error;

    public Labeled getState() {
        return getCurrentState();
    }

    public boolean trigger(EventId event) {
        return submit(event);
    }

    public void triggerOrThrow(EventId event) throws InvalidTransitionException {
        deliver(event);
    }
}
