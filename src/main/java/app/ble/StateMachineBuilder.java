/*
 * Collects transitions and listeners into an OperationOwner. Transitions are made through
 * on(event).to(state). The transitions call then takes everything queued on the current thread, so
 * a machine's transitions must all be built on one thread just before that call, with nothing
 * unrelated built in between. The builder hands the owner its own lists, not copies, so anything
 * added after building reaches that owner too.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Builds an {@link OperationOwner}: an initial state and the transitions allowed from it, each
 * transition chaining those allowed from the state it leads to.
 */
public class StateMachineBuilder {
    private final Labeled initialState;
    /**
     * Grows across several transitions calls; each call appends and never replaces.
     */
    private final List<Transition> transitions = new ArrayList<>();
    private final List<TransitionListener<BleOperation>> listeners = new ArrayList<>();

    private StateMachineBuilder(Labeled initialState) {
        this.initialState = initialState;
    }

    public static StateMachineBuilder from(Labeled initialState) {
        return new StateMachineBuilder(initialState);
    }

    public static StateMachineBuilder startAt(Labeled initialState) {
        return from(initialState);
    }

    public static StateMachineBuilder startingAt(Labeled initialState) {
        return from(initialState);
    }

    public static StateMachineBuilder withInitialState(Labeled initialState) {
        return from(initialState);
    }

    /**
     * Static, so it can be used before a builder exists; the Target it returns remembers only the
     * event.
     */
    public static Target on(EventId event) {
        return new Target(event);
    }

    public static Target onEvent(EventId event) {
        return on(event);
    }

    /**
     * Takes every transition built on this thread since the last call, the chained ones too; the
     * given ones start from the initial state.
     */
    public StateMachineBuilder transitions(Transition... roots) {
        for (Transition root : roots) {
            // Only the roots get the initial state as their source; chained transitions keep their
            // own.
            root.setStateFrom(initialState);
        }
        List<Transition> built = Transition.drainPending();
        // A null result is skipped and leaves the list as it was.
        if (built != null) {
            transitions.addAll(built);
        }
        return this;
    }

    public StateMachineBuilder withTransitions(Transition... roots) {
        return transitions(roots);
    }

    public StateMachineBuilder withListener(TransitionListener<BleOperation> listener) {
        listeners.add(listener);
        return this;
    }

    public <C extends BleOperation> OperationOwner<C> executor(Executor executor) {
        // Every call creates a new owner over the same lists, so owners built from one builder
        // share transitions and listeners.
        return new OperationOwner<>(initialState, transitions, listeners, executor);
    }

    public <C extends BleOperation> OperationOwner<C> withExecutor(Executor executor) {
        return executor(executor);
    }

    public <C extends BleOperation> OperationOwner<C> create(Executor executor) {
        return executor(executor);
    }

    public <C extends BleOperation> OperationOwner<C> build(Executor executor) {
        return executor(executor);
    }

    /**
     * Builds a machine on a {@link SerialExecutor} and attaches the operation to it.
     */
    public <C extends BleOperation> OperationOwner<C> build(C operation) {
        // Each build creates its own SerialExecutor.
        OperationOwner<C> owner = executor(new SerialExecutor());
        // attach resets the operation to the initial state even if it already had one.
        owner.attach(operation);
        return owner;
    }

    public static class Target {
        private final EventId event;

        private Target(EventId event) {
            this.event = event;
        }

        public Transition to(Labeled state) {
            // The source state is not set here; for a root, transitions() sets it later.
            return new Transition(event, state, false);
        }

        public Transition goTo(Labeled state) {
            return to(state);
        }
    }
}
