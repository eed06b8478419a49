package app.ble;


/**
 * An interface for receiving events about a communication session.
 */
public interface SessionEventListener {

    /**
     * Both callbacks are given the lookup string of the key the reader selected.
     */
    void onEvent(ProtocolStatus status, final String selectedKey);

    void onError(final BleException exception, final String selectedKey);

}
