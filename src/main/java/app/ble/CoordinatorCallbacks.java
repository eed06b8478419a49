package app.ble;

/**
 * The coordinator a protocol stack reports to; its type tells the stack its mode.
 */
public interface CoordinatorCallbacks {
}
