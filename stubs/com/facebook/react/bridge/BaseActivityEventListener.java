// Stand-in for React Native's BaseActivityEventListener: React Native's Android bridge is not served here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Listener for activity results; subclasses override what they handle. */
public class BaseActivityEventListener {
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
