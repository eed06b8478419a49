package app.ble;

/**
 * This is a checked exception, so handlers that can raise it must declare it, as the
 * CONNECTED_WITH_SERVICES entry handler does.
 */
public class ProtocolException2 extends Exception {
    public ProtocolException2(final String message) {
        super(message);
    }
}
