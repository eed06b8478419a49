/*
 * Adds one event to the session listener, carrying both the key and its lookup string.
 */
package app.ble;

/**
 * A session listener that is also given the key when a session changed it.
 */
public interface AuditingCallback extends SessionEventListener {
    void onKeyChanged(CardSession key, String selectedKey);
}
