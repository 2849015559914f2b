/*
 * Tracks the current activity and whether the app is in the foreground, using a lifecycle listener
 * registered when the application is created. The listener counts started activities and moves the
 * shared status between background, returned-to-foreground and foreground as that count passes
 * zero and one. The latest created, started or resumed activity is kept in a static weak
 * reference, readable without an instance, and in a strong field that is cleared when that same
 * activity is destroyed.
 */
package com.simple.apps.gif.editor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;

public class MyApplication extends MultiDexApplication {

    /**
     * Order matters: isForeground compares ordinals, so any constant declared after BACKGROUND
     * counts as foreground.
     */
    public static enum AppStatus {
        BACKGROUND,        // application background
        RETURNED_TO_FOREGROUND,    // application returned to the foreground
        FOREGROUND;    // application foreground
    }

    /**
     * Static and weak, so any code can read it without keeping an activity alive; it is null until
     * the first activity is created.
     */
    private static WeakReference<Activity> reference;

    private Handler handler = new Handler(Looper.getMainLooper());

    private MyActivityLifecycleCallbacks callbacks;

    public class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {


        private int running = 0;

        private Activity activity;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            reference = new WeakReference<>(activity);
            this.activity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            reference = new WeakReference<>(activity);
            this.activity = activity;
            // Example: launching from the home screen takes running from 0 to 1 and marks a
            // return; a second activity starting on top makes it 2, which is plain foreground.
            if (++running == 1) {
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            } else if (running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            reference = new WeakReference<>(activity);
            this.activity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--running == 0) {
                mAppStatus = AppStatus.BACKGROUND;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // A destroyed activity is let go, so it can be collected.
            if (this.activity == activity) {
                this.activity = null;
            }
        }

        public Activity getActivity() {
            return activity;
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before any activity is created, so no start or stop is missed and the count
        // stays balanced.
        callbacks = new MyActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(callbacks);
    }

    public static Activity getReferenceActivity() {
        return reference != null ? reference.get() : null;
    }

    public static boolean hasReferenceActivity() {
        return reference != null && reference.get() != null;
    }


    public Activity getActivity() {
        return callbacks != null ? callbacks.getActivity() : null;
    }

    /**
     * Null for a null context or an application object of another type, so callers must check the
     * result.
     */
    public static MyApplication get(Context context) {
        return (context != null) && (context.getApplicationContext() instanceof MyApplication) ? (MyApplication) context.getApplicationContext() : null;
    }

    public Handler getHandler() {
        if (handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private AppStatus mAppStatus = AppStatus.BACKGROUND;

    /**
     * True for RETURNED_TO_FOREGROUND and FOREGROUND; false before any activity has started, since
     * the status begins as BACKGROUND.
     */
    public boolean isForeground() {
        return this.mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal();
    }

    public AppStatus getAppStatus() {
        return this.mAppStatus;
    }
}
