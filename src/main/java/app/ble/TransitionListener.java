package app.ble;

public interface TransitionListener<C extends BleOperation> extends EventSource {
    /**
     * from and to are only Labeled, so name() is all a listener can rely on.
     */
    void onTransition(final EventId trigger, final Labeled from, final Labeled to, final C context);
}
