package app.ble;


public interface StateListener {

    void onSuccess(StatusPayload payload);

    /**
     * The flag tells whether the opening may be tried again.
     */
    void onFailure(BleException exception, boolean retryable);

}
