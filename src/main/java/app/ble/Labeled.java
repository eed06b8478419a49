package app.ble;

/**
 * A state of a state machine, known by its name.
 */
public interface Labeled {
    String name();
}
