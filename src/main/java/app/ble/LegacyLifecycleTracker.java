/*
 * A single eagerly created tracker holds registered lifecycle listeners in an unsynchronized list;
 * register appends, so registering the same listener twice keeps two entries.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ActivityCallbacks registered where Application has no lifecycle callbacks (below API 14).
 */
public class LegacyLifecycleTracker {
    private static final LegacyLifecycleTracker instance = new LegacyLifecycleTracker();
    private final List<ActivityCallbacks> callbacks = new ArrayList<>();

    public static LegacyLifecycleTracker getInstance() {
        return instance;
    }

    public void register(ActivityCallbacks callbacks) {
        this.callbacks.add(callbacks);
    }
}
