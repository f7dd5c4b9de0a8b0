/*
 * Builds the process-wide React Native instance manager and supplies the app's own native modules
 * to it. getReactInstanceManager creates the manager once; it loads the index.bundle asset with
 * developer support off and registers this package alongside the others. The rootContext passed on
 * that first call is kept for the modules.
 */
package com.peltarel.daoye.Utility;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.imagepicker.ImagePickerPackage;

import org.pgsqlite.SQLitePluginPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactNativePackage implements ReactPackage {
    private Context context;
    private static ReactInstanceManager instanceManager;

    public static ReactInstanceManager getReactInstanceManager(Application application, Context rootContext) {
        // Later calls return the existing manager and ignore their application and rootContext
        // arguments.
        if (instanceManager == null) {
            instanceManager = ReactInstanceManager.builder()
                    .setApplication(application)
                    .setBundleAssetName("index.bundle")
                    .setJSMainModulePath("index")
                    .addPackage(new MainReactPackage())
                    .addPackage(new ReactNativePackage(rootContext))
                    .addPackage(new ImagePickerPackage())
                    .addPackage(new SQLitePluginPackage())
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                    .build();
        }
        return instanceManager;
    }

    public ReactNativePackage(Context context){
        this.context = context;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        ArrayList<NativeModule> modules = new ArrayList<>();
        // React Native calls this with its application context; the RNBridge module comes from
        // RNBridge.setInstance rather than a constructor, and both modules receive the stored
        // context.
        modules.add(RNBridge.setInstance(reactContext, this.context));
        modules.add(new RNViewControllerModule(reactContext, this.context));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom native views are provided.
        return Collections.emptyList();
    }
}
