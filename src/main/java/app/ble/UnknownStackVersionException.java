/*
 * Unchecked exception with no message; its type alone tells of an unknown stack version.
 */
package app.ble;

public class UnknownStackVersionException extends RuntimeException {
}
