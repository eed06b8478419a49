/*
 * An EventSource whose onResult receives a Labeled sender and a result of the BleOperation subtype
 * it is declared with.
 */
package app.ble;

public interface ResultListener<C extends BleOperation> extends EventSource {
    void onResult(Labeled sender, C result);
}
