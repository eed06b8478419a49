package app.ble;


/**
 * An interface for receiving events about a communication session.
 */
public interface SessionEventListener {

    /**
     * Both callbacks carry the same idk argument alongside the status or the error.
     */
    void onEvent(ProtocolStatus protocol, final String idk);

    void onError(final BleException exception, final String idk);

}
