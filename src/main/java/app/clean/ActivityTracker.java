/*
 * Tracks the top activity through lifecycle callbacks. Creating or resuming an activity makes it
 * the top one, and destroying that same activity sets it back to null, so callers of
 * getTopActivity must handle null. The shared instance learns of activities only once it is
 * registered as the application's lifecycle callbacks.
 */
package app.clean;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Knows the activity on top: the last one created or resumed, until it is destroyed. */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private Activity topActivity;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        topActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared by identity, so destroying an older activity leaves a newer top one in place.
        if (topActivity == activity) {
            topActivity = null;
        }
    }
}
