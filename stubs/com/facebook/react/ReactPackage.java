// Stand-in for React Native's ReactPackage: React Native's Android bridge is not served here.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** What a host asks of a package: its native modules and view managers. */
public interface ReactPackage {
    List createNativeModules(ReactApplicationContext reactContext);

    List createViewManagers(ReactApplicationContext reactContext);
}
