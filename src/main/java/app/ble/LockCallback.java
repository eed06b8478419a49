/*
 * Joins the start, success and failure notifications of a lock operation into one callback type.
 */
package app.ble;

/**
 * Hears how a lock operation ends; it may also be a ReadyCallback and a SuccessCallback.
 */
public interface LockCallback extends ReadyCallback, SuccessCallback {
    void onFailure(BleException e);
}
