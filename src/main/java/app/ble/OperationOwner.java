/*
 * Drives BleOperation objects through a fixed table of transitions. Handlers for states and for
 * events share one map. dispatch finds the transition for the event and the current state, runs
 * the event's handler, moves the operation, tells every listener, then runs the handler of the
 * state entered. offer does the same later on the executor and logs rejects, while dispatch and
 * fireEvent throw them to the caller. start or attach must set the operation's owner and state
 * before any event arrives.
 */
package app.ble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A state machine: moves its operations from state to state on events, along its transitions,
 * running the handlers of the event and then those of the state entered.
 */
public class OperationOwner<C extends BleOperation> {
    private final Logger log = LoggerFactory.getLogger(OperationOwner.class);
    private final Labeled initialState;
    private final List<Transition> transitions;
    private final List<TransitionListener<BleOperation>> listeners;
    private final Executor executor;
    /**
     * Keyed by either a Labeled state or an EventId; run looks both kinds up in this same map.
     */
    private final Map<Object, StateHandler<? super C>> handlers = new HashMap<>();

    OperationOwner(Labeled initialState, List<Transition> transitions,
                   List<TransitionListener<BleOperation>> listeners, Executor executor) {
        this.initialState = initialState;
        this.transitions = transitions;
        this.listeners = listeners;
        this.executor = executor;
    }

    /**
     * A state handler runs each time a transition enters the state, also when a transition leads
     * back to the same state; start places an operation in the initial state without running it.
     */
    public OperationOwner<C> onState(Labeled state, StateHandler<? super C> handler) {
        return add(state, handler);
    }

    public OperationOwner<C> onStateEntry(Labeled state, StateHandler<? super C> handler) {
        return onState(state, handler);
    }

    public OperationOwner<C> onEnter(Labeled state, StateHandler<? super C> handler) {
        return onState(state, handler);
    }

    /**
     * The event's handler runs before the state changes, so it still sees the source state as
     * current.
     */
    public OperationOwner<C> onEvent(EventId event, StateHandler<? super C> handler) {
        return add(event, handler);
    }

    // A state or event keeps the handler registered last: a machine that outlives the operation
    // that built it is handed the new operation's handlers.
    private OperationOwner<C> add(Object key, StateHandler<? super C> handler) {
        handlers.put(key, handler);
        return this;
    }

    /**
     * Routes the operation's events to this machine; with reset, or without a state, the
     * operation starts at the initial state.
     */
    public void start(boolean reset, C operation) {
        operation.setOwner(this);
        // Without reset, an operation that already holds a state keeps it.
        if (reset || operation.getCurrentState() == null) {
            operation.setCurrentState(initialState);
        }
    }

    public void attach(C operation) {
        // Always resets, so attaching an operation that is midway sends it back to the initial
        // state.
        start(true, operation);
    }

    /**
     * Queues the event on the executor; an event with no transition from the state it finds is
     * logged and dropped.
     */
    public boolean offer(final EventId event, final C operation) {
        // The caller never sees the outcome. Only InvalidTransitionException is caught here; any
        // other exception escapes the Runnable on the executor's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatch(event, operation);
                } catch (InvalidTransitionException e) {
                    log.logWarning(e.getMessage());
                }
            }
        });
        // Always true, even for an event that will later be dropped.
        return true;
    }

    public void forceEvent(EventId event, C operation) {
        // Takes the same queued path as offer, so the transition check still applies.
        offer(event, operation);
    }

    /**
     * Runs the event now.
     *
     * @throws InvalidTransitionException when no transition leaves the operation's state on this event, or
     *                            a handler throws it
     */
    public void dispatch(EventId event, C operation) throws InvalidTransitionException {
        Labeled from = operation.getCurrentState();
        Transition transition = null;
        // The first match in the builder's order wins; a later transition for the same event and
        // source state is never taken.
        for (Transition t : transitions) {
            // An operation that was never started has a null state, which no transition with a set
            // source equals, so its events fail as invalid.
            if (t.getEvent().equals(event) && t.getStateFrom().equals(from)) {
                transition = t;
                break;
            }
        }
        if (transition == null) {
            throw new InvalidTransitionException("No transition on " + event + " from " + from);
        }
        // If the event handler throws, the state stays unchanged and no listener hears of the
        // event.
        run(event, operation);
        // The state is set before listeners and the entry handler run, so they see the target as
        // current; if the entry handler throws, the move has already happened.
        operation.setCurrentState(transition.getStateTo());
        for (TransitionListener<BleOperation> listener : listeners) {
            listener.onTransition(event, from, transition.getStateTo(), operation);
        }
        // An entry handler that dispatches another event synchronously runs it from the new state,
        // nested inside this call.
        run(transition.getStateTo(), operation);
    }

    public void fireEvent(EventId event, C operation) throws InvalidTransitionException {
        // Runs the event synchronously and throws to the caller instead of logging.
        dispatch(event, operation);
    }

    private void run(Object key, C operation) throws InvalidTransitionException {
        StateHandler<? super C> handler = handlers.get(key);
        // States and events without a handler just pass through.
        if (handler != null) {
            handler.handle(operation);
        }
    }
}
