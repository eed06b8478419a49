/*
 * Gives every lifecycle event an empty body, so a subclass overrides just the events it needs and
 * never has to call super, since the adapter runs nothing for any event.
 */
package app.ble;

import android.app.Activity;
import android.os.Bundle;

/**
 * ActivityCallbacks doing nothing, for callers that override only the events they need.
 */
public class ActivityLifecycleAdapter implements ActivityCallbacks {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityStarted(Activity activity) {}

    public void onActivityResumed(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivityStopped(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityDestroyed(Activity activity) {}
}
