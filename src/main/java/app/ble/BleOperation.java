/*
 * An operation with a string id, a completion flag and a one-shot latch. Its events are handed to
 * an owner, which either queues them (submit) or dispatches them (deliver). The id combines a
 * process-wide counter starting at 1 with the runtime class name, for example "1:BleOperation" or
 * "2:" plus a subclass name. equals and hashCode use only that id.
 */
package app.ble;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BleOperation implements Serializable {
    private static final AtomicLong nextId = new AtomicLong();
    private OperationOwner owner;
    private final AtomicBoolean done = new AtomicBoolean(false);
    private Labeled currentState;
    private final CountDownLatch latch = new CountDownLatch(1);
    private final String id;

    static {
        TypeRegistry.register(BleOperation.class);
        nextId.set(1L);
    }

    public BleOperation() {
        // generateId runs during construction, so an override runs before the subclass's own
        // fields are initialised.
        this.id = (generateId() + ":" + getClass().getSimpleName());
    }

    protected long generateId() {
        return nextId.getAndIncrement();
    }

    public Labeled getCurrentState() {
        return currentState;
    }

    public void setCurrentState(Labeled currentState) {
        this.currentState = currentState;
    }

    protected void setOwner(OperationOwner<? extends BleOperation> s) {
        owner = s;
    }

    void onMessage(EventId eventId) {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        BleOperation that = (BleOperation) o;

        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Sets the done flag and releases the latch; further calls leave the latch at zero.
     */
    protected void markDone() {
        done.set(true);
        latch.countDown();
    }

    /**
     * setOwner must have been called first; with no owner this throws NullPointerException.
     */
    public boolean submit(EventId message) {
        return owner.offer(message, this);
    }

    public boolean isDone() {
        return done.get();
    }

    /**
     * Unlike submit, this dispatches the event directly through the owner and may throw
     * InvalidTransitionException. It also needs setOwner to have been called first.
     */
    public void deliver(EventId e) throws InvalidTransitionException {
        owner.dispatch(e, this);
    }

    @Override
    public String toString() {
        return id;
    }
}
