package app.ble;

/**
 * Unchecked, so callers need not declare it. It carries no message.
 */
public class ScanException extends RuntimeException {

    public ScanException() {
        super();

    }
}
