package app.ble;

/**
 * An event that drives a state machine built by {@link StateMachineBuilder}.
 */
public interface EventId {
}
