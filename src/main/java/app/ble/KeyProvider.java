/*
 * Called once a lock is found; the returned params carry the reservation key.
 */
package app.ble;

/**
 * Gives the key of an opening once a lock has been found.
 */
public interface KeyProvider {
    ConnectionParams getParams();
}
