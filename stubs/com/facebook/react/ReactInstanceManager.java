// Part of the React Native stand-in: the JavaScript runtime can't run here, so this host only
// creates the app's native modules and hands on what they exchange with the JavaScript side.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    public static class Builder {
        private Application application;
        private final List<ReactPackage> packages = new ArrayList<>();

        public Builder setApplication(Application application) { this.application = application; return this; }
        public Builder setBundleAssetName(String name) { return this; }
        public Builder setJSMainModulePath(String path) { return this; }
        public Builder addPackage(ReactPackage reactPackage) { packages.add(reactPackage); return this; }
        public Builder setUseDeveloperSupport(boolean use) { return this; }
        public Builder setInitialLifecycleState(LifecycleState state) { return this; }

        /** Creates the React context and every package's native modules in it. */
        public ReactInstanceManager build() {
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : packages) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    context.addNativeModule(module);
                }
            }
            return new ReactInstanceManager(context);
        }
    }

    private final ReactApplicationContext reactContext;
    private DefaultHardwareBackBtnHandler backHandler;

    private ReactInstanceManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Never null here, while React Native gives null until its background start finishes.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backHandler = handler;
    }

    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        backHandler = null;
    }

    /** No JavaScript handles the back key here, so it goes back to the activity's default. */
    public void onBackPressed() {
        if (backHandler != null) backHandler.invokeDefaultOnBackPressed();
    }

    /**
     * Drops the result, while React Native passes it to the modules' activity event listeners.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
