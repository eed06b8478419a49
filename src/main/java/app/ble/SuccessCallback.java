/*
 * One-method callback that receives the final ProtocolStatus when a lock operation succeeds.
 */
package app.ble;

public interface SuccessCallback {
    void onSuccess(ProtocolStatus status);
}
