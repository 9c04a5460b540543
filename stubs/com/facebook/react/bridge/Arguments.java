// Stand-in for React Native's Arguments: React Native's Android bridge is not served here.
package com.facebook.react.bridge;

/** Makes the maps that a module hands to JavaScript. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
