// Stand-in for React Native's ReactApplicationContext: React Native's Android bridge is not served here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An Android Context with the host's current activity and its activity-result listeners. */
public class ReactApplicationContext extends ContextWrapper {
    private final List<BaseActivityEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held strongly here; React Native keeps only a weak reference to the activity.
     */
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(BaseActivityEventListener listener) {
        listeners.add(listener);
    }

    public void removeActivityEventListener(BaseActivityEventListener listener) {
        listeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Called by the host when its activity comes to the front or goes away (null). */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Called by the host's activity to hand an activity result to every listener. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseActivityEventListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
