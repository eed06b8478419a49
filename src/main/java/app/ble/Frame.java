package app.ble;

/**
 * Has no members; implementing it adds no behaviour and only makes a type assignable to Frame.
 */
public interface Frame {
}
