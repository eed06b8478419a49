/*
 * A process-wide set of registered classes: a duplicate is ignored, and concurrent register calls
 * need no locking.
 */
package app.ble;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The operation types known to the process.
 */
public class TypeRegistry {
    private static final Set<Class<?>> TYPES = new CopyOnWriteArraySet<>();

    public static void register(Class<?> type) {
        TYPES.add(type);
    }
}
