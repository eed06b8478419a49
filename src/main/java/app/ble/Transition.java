/*
 * Models a state-machine edge: an event leading to a target state, possibly internal. Its source
 * state is set when a preceding transition chains to it. Each new transition is also recorded in a
 * per-thread list, so code on the same thread can collect everything built since the last drain.
 * Two transitions are equal when their event and source state match; the target is ignored.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;

public final class Transition {

    // Transitions created on the current thread, collected until drainPending() is called.
    private static ThreadLocal<List<Transition>> pendingTransitions = new ThreadLocal<>();

    private EventId event;
    private boolean internal;
    private Labeled stateFrom;
    private Labeled stateTo;

    protected Transition(EventId event, Labeled stateTo, boolean internal) {
        this.event = event;
        this.stateTo = stateTo;
        this.internal = internal;

        trackPending(this);
    }

    // Returns the transitions collected on this thread and clears the thread's list.
    protected static List<Transition> drainPending() {
        List<Transition> result = pendingTransitions.get();
        // remove() drops the thread's list rather than clearing it, so the returned list stays
        // intact. The next constructor then starts a fresh list. Returns null if nothing was
        // created.
        pendingTransitions.remove();
        return result;
    }

    private static void trackPending(Transition t) {
        List<Transition> transitions = pendingTransitions.get();
        if (null == transitions) {
            transitions = new ArrayList<>();
            pendingTransitions.set(transitions);
        }
        transitions.add(t);
    }

    protected EventId getEvent() {
        return event;
    }

    protected Labeled getStateFrom() {
        return stateFrom;
    }

    /**
     * For example, a.chain(b, c) makes b and c start from a's target state, then returns a so more
     * calls can follow.
     */
    public Transition chain(Transition... nexts) {
        for (Transition next : nexts) {
            next.setStateFrom(stateTo);
        }
        return this;
    }

    public Transition then(Transition... nexts) {
        return chain(nexts);
    }

    protected void setStateFrom(Labeled stateFrom) {
        this.stateFrom = stateFrom;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj || !(getClass() == obj.getClass())) return false;

        Transition t = (Transition) obj;
        if (!event.equals(t.event)) {
            return false;
        } else if (!stateFrom.equals(t.stateFrom)) {
            return false;
        }
        return true;
    }

    protected boolean isInternal() {
        return internal;
    }

    protected Labeled getStateTo() {
        return stateTo;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal transitions give equal hashes.
        return event.hashCode() * 31 + stateFrom.hashCode();
    }

    @Override
    public String toString() {
        return "Transition{" +
                "event=" + event +
                ", stateFrom=" + stateFrom +
                ", stateTo=" + stateTo +
                '}';
    }


}
