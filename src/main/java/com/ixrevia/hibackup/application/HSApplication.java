package com.ixrevia.hibackup.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.utils.SP;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: app-wide context and main-thread handler, the playlist handed to the players,
 * and the top activity.
 */
public class HSApplication extends Application {
    public static Context mContext;
    public static Handler mainHandler;
    /** The playlist handed to the audio and video players. */
    public static final List<HSFileItem> fileItems = new ArrayList<>();
    public static boolean showStoragePermissionDialog = false;
    /** Set once the analytics may run, i.e. after the user agreed to the privacy terms. */
    public static boolean isInitSDK = false;
    private static HSApplication instance;

    public final ActivityLifeCycle lifeCycle = new ActivityLifeCycle();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mContext = this;
        mainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(lifeCycle);
        // Consent given on an earlier launch: the welcome screen will not ask again.
        if (SP.get("showedProtocol", false)) {
            initSDK();
        }
    }

    public static HSApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Starts the analytics once the user has agreed. The analytics SDK cannot be had here
     * (UmAppUtil writes its events to the app log), so this only records the consent.
     */
    public void initSDK() {
        isInitSDK = true;
    }

    /**
     * Tracks the activity in front.
     */
    public static class ActivityLifeCycle implements ActivityLifecycleCallbacks {
        private Activity topActivity;

        public Activity getTopActivity() {
            return topActivity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            topActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (topActivity == activity) {
                topActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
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
    }
}
