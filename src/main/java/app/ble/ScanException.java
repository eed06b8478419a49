/*
 * An unchecked exception with no message and no cause.
 */
package app.ble;

public class ScanException extends RuntimeException {

    public ScanException() {
        super();

    }
}
