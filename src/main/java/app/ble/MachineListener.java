/*
 * Writes one info line per transition, naming the operation through its toString, the source and
 * target state names, and the event.
 */
package app.ble;

/**
 * Logs every transition of a state machine.
 */
public class MachineListener implements TransitionListener<BleOperation> {
    private final Logger log = LoggerFactory.getLogger(MachineListener.class);

    @Override
    public void onTransition(EventId trigger, Labeled from, Labeled to, BleOperation context) {
        log.logInfo(context + ": " + from.name() + " -> " + to.name() + " on " + trigger);
    }
}
