package app.ble;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransportRegistry {
    private static Map<TransportType, Boolean> transportFlags;
    private static volatile TransportRegistry instance;

    private TransportRegistry() {
        transportFlags = new ConcurrentHashMap<>();
    }

    /**
     * Creates the single instance once, using double-checked locking on the class lock together
     * with the volatile instance field; the map is in place before the instance is published.
     */
    private static void ensureInitialized() {
        if (instance == null) {
            synchronized (TransportRegistry.class) {
                if (instance == null) {
                    instance = new TransportRegistry();
                }
            }
        }
    }

    public static void setEnabled(TransportType type, boolean enabled) {
        ensureInitialized();
        transportFlags.put(type, enabled);
    }

    public static boolean isEnabled(TransportType type) {
        ensureInitialized();
        // A type that was never set reads as disabled.
        return !transportFlags.containsKey(type) ? false : transportFlags.get(type);
    }

    public enum TransportType {
        None,
        HCE,
        BLE
    }
}
