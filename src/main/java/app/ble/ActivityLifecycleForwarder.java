/*
 * Passes every Android activity lifecycle callback to the ActivityCallbacks object given to the
 * constructor. The arguments are passed through unchanged and nothing else is done, so an
 * Application can drive that object through the platform interface.
 */
package app.ble;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Wrapper of an ActivityCallbacks interface. Every method is redirected to the class specified on the constructor.
 */
class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {

    /**
     * Set once by the constructor. A null argument makes each forwarded callback throw
     * NullPointerException.
     */
    private ActivityCallbacks delegate;

    public ActivityLifecycleForwarder(ActivityCallbacks callbacks) {
        this.delegate = callbacks;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        delegate.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        delegate.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        delegate.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        delegate.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        delegate.onActivitySaveInstanceState(activity, outState);
    }


    @Override
    public void onActivityStarted(Activity activity) {
        delegate.onActivityStarted(activity);
    }


    @Override
    public void onActivityStopped(Activity activity) {
        delegate.onActivityStopped(activity);
    }
}
