package app.ble;


public interface StateListener {

    void onTransition(StatusPayload payload);

    /**
     * The connected flag gives the new state and comes with an exception argument.
     */
    void onConnectionStateChanged(BleException exception, boolean connected);

}
