/*
 * Unchecked, so protocol code can throw it without declaring it.
 */
package app.ble;

/**
 * A protocol stack met a packet or a state it cannot handle.
 */
public class StackStateException extends RuntimeException {
    public StackStateException(String message) {
        super(message);
    }
}
