/*
 * Callback that receives a frame together with its typed operation.
 */
package app.ble;

public interface EventListener<C extends BleOperation> extends EventSource {
    void onEvent(Frame frame, C operation);
}
