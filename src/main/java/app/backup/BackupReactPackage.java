/*
 * Registers BackupModule with React Native: each createNativeModules call returns a one-element
 * list with a new module built from the given context, and no view managers are supplied.
 */
package app.backup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telnovex.backup.BackupModule;

import java.util.Collections;
import java.util.List;

/** The React Native package that registers BackupModule. */
public final class BackupReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new BackupModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
