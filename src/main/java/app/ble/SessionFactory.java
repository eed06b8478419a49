/*
 * Builds a card session from a request passed as a string.
 */
package app.ble;


public interface SessionFactory {
    CardSession createSession(String requestByteArray);
}
