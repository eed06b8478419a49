package app.ble;

public interface TransitionListener<C extends BleOperation> extends EventSource {
    /**
     * Called after each transition, with its event and the states it left and entered.
     */
    void onTransition(final EventId trigger, final Labeled from, final Labeled to, final C context);
}
