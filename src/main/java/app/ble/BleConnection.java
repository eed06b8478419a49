/*
 * Lets a coordinator check, stop and start a lock's protocol connection.
 */
package app.ble;

/**
 * A protocol connection to a lock, started with the key of the session.
 */
public interface BleConnection {
    boolean isConnected();

    void disconnect();

    void setKey(CardSession key);
}
