/*
 * One-method callback for the moment a lock connection starts; LockCallback extends it.
 */
package app.ble;

public interface ReadyCallback {
    /**
     * A lock has been found and the connection starts.
     */
    void onStart();
}
