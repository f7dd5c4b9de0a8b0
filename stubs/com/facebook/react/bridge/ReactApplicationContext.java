// Part of the React Native stand-in: the JavaScript runtime can't run here, so this host only
// creates the app's native modules and hands on what they exchange with the JavaScript side.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/** Holds the native modules made for it and hands events emitted to JavaScript to listeners. */
public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> modules = new ArrayList<>();
    private final List<DeviceEventManagerModule.RCTDeviceEventEmitter> listeners = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        modules.add(module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }

    /** Adds a listener for the events that native code emits to JavaScript. */
    public void addEventListener(DeviceEventManagerModule.RCTDeviceEventEmitter listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> type) {
        return (T) new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                for (DeviceEventManagerModule.RCTDeviceEventEmitter listener : listeners) {
                    listener.emit(eventName, data);
                }
            }
        };
    }
}
