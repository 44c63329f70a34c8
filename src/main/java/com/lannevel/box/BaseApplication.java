/*
 * Application that records when the process attached its base context and keeps a static handle to
 * itself for code without a Context. In onCreate it registers ActivityTracker for activity
 * lifecycle callbacks.
 */
package com.lannevel.box;

import android.app.Application;
import android.content.Context;

import app.clean.ActivityTracker;

public class BaseApplication extends Application {
    private static Context context;
    public static long appAttachTime;
    public static long appAttachTime2;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appAttachTime = System.currentTimeMillis();
        appAttachTime2 = appAttachTime;
        // Stored after super.attachBaseContext, so getContext returns null before then.
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on, ActivityTracker hears every activity's lifecycle, which its getTopActivity
        // relies on.
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    public static Context getContext() {
        return context;
    }
}
