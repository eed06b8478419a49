/*
 * Gives a reservation's key string the parsing and tag access of a card session.
 */
package app.ble;

/**
 * The key string of a reservation, given to the stack as a {@link CardSession}.
 */
public class ConnectionParams extends CardSession {

    public ConnectionParams(String key) throws BleException {
        super(key);
    }
}
