package app.ble;

public interface StateHandler<C extends BleOperation> extends EventSource {

    /**
     * Runs when its operation enters the state, or meets the event, it was registered for.
     */
    void handle(C context) throws InvalidTransitionException;

}
