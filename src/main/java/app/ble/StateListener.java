package app.ble;

import app.error.BleException;

public interface StateListener {

    void onTransition(StatusPayload payload);

    /**
     * The connected flag gives the new state and comes with an exception argument.
     */
    void onConnectionStateChanged(BleException exception, boolean connected);

}
