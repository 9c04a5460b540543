// Stand-in for React Native's Promise: React Native's Android bridge is not served here.
package com.facebook.react.bridge;

/** Settles the JavaScript promise of a @ReactMethod call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
