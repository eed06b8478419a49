package app.ble;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Wrapper of an ActivityCallbacks interface. Every method is redirected to the class specified on the constructor.
 */
class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {

    /**
     * Every callback forwards its arguments unchanged to this delegate. A null delegate makes each
     * callback throw NullPointerException.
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
        // The same Bundle is passed on, so state the delegate writes into outState is what gets
        // saved.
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
