/*
 * Registers activity lifecycle callbacks through Application's own API on ICE_CREAM_SANDWICH and
 * later. On older versions it uses the shared LegacyLifecycleTracker instead.
 */
package app.ble;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

public class LifecycleRegistrar {

    /**
     * Fixed once, when the class loads, from the running SDK level.
     */
    public static final boolean useLegacyPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Reached only when useLegacyPath is false, which matches this TargetApi level.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void registerCallbacks(Application app, ActivityCallbacks callbacks) {
        ActivityLifecycleForwarder forwarder = new ActivityLifecycleForwarder(callbacks);
        app.registerActivityLifecycleCallbacks(forwarder);
    }

    private static void registerLegacy(ActivityCallbacks callbacks) {
        LegacyLifecycleTracker.getInstance().register(callbacks);
    }

    public static void register(Application app, ActivityCallbacks callbacks) {
        if (useLegacyPath) {
            registerLegacy(callbacks);
        } else {
            registerCallbacks(app, callbacks);
        }
    }
}
