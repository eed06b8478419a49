package app.ble;

public interface StateHandler<C extends BleOperation> extends EventSource {

    /**
     * Receives the operation context and may throw ProtocolException2, which callers must expect.
     */
    void handle(C context) throws ProtocolException2;

}
