// Stand-in for React Native's ReactContextBaseJavaModule: React Native's Android bridge is not served here.
package com.facebook.react.bridge;

/** A native module that JavaScript reaches by its name. */
public abstract class ReactContextBaseJavaModule {
    /**
     * This stub ignores the context, unlike React Native, which keeps it for the module.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public abstract String getName();

    /** Called by the host when the module is torn down. */
    public void invalidate() {
    }
}
