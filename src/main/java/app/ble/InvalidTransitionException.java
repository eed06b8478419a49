/*
 * Checked, so handlers that deliver events must declare it, as the connected-with-services handler
 * does.
 */
package app.ble;

/**
 * A state machine was given an event with no transition from the operation's state.
 */
public class InvalidTransitionException extends Exception {
    public InvalidTransitionException(final String message) {
        super(message);
    }
}
