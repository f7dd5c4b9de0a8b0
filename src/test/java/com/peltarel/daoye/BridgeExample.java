package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.peltarel.daoye.Utility.JsonConverter;
import com.peltarel.daoye.Utility.RNBridge;
import com.peltarel.daoye.Utility.RNViewControllerModule;
import com.peltarel.daoye.Utility.ReactNativePackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The README's bridge example, playing the JavaScript side: creates the app's modules through the
 * React Native stand-in, calls the bridge methods given in -Dcalls ("name [json args]; ..."), and
 * prints what each promise resolves or rejects and the events emitted. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // The current React context holds the native modules fetched below.
        ReactApplicationContext react = ReactNativePackage.getReactInstanceManager(app, app).getCurrentReactContext();
        // Every event emitted through the device event emitter is printed with its data.
        react.addEventListener(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                System.out.println("event " + eventName + " " + data);
            }
        });
        NativeModule[] modules = {react.getNativeModule(RNBridge.class), react.getNativeModule(RNViewControllerModule.class)};
        // Calls are separated by ';'. With no -Dcalls, a single getUserInfo call with no arguments
        // is made.
        for (String call : System.getProperty("calls", "getUserInfo []").split(";")) {
            String name = call.trim().split("\\s+", 2)[0];
            // Everything after the first run of whitespace is a JSON array. A call without a space
            // gets no arguments.
            JSONArray args = new JSONArray(call.trim().contains(" ") ? call.trim().split("\\s+", 2)[1] : "[]");
            // A one-element array lets the promise and the worker thread set the flag from inside
            // their inner classes.
            final boolean[] settled = {false};
            Promise promise = new Promise() {
                @Override public void resolve(Object value) { System.out.println(name + " resolved " + value); settled[0] = true; }
                @Override public void reject(String code, Throwable error) { System.out.println(name + " rejected " + code + " " + error); settled[0] = true; }
                @Override public void reject(Throwable error) { System.out.println(name + " rejected " + error); settled[0] = true; }
            };
            for (NativeModule module : modules) {
                for (Method method : module.getClass().getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    // A trailing Promise parameter is not counted among the JSON arguments.
                    boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
                    // Methods match by name and argument count only, so every overload that fits
                    // is invoked.
                    if (!method.getName().equals(name) || types.length != args.length() + (takesPromise ? 1 : 0)) continue;
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < args.length(); i++) {
                        Object arg = args.get(i);
                        // Objects and arrays become writable maps and arrays, and numbers become
                        // the int or double the parameter declares. Anything else is passed as it
                        // is.
                        if (arg instanceof JSONObject) values[i] = JsonConverter.toWritableMap((JSONObject) arg);
                        else if (arg instanceof JSONArray) values[i] = JsonConverter.toWritableArray((JSONArray) arg);
                        else if (types[i] == int.class) values[i] = args.getInt(i);
                        else if (types[i] == double.class) values[i] = args.getDouble(i);
                        else values[i] = arg;
                    }
                    // A method without a promise has nothing to wait for, so it counts as settled
                    // at once.
                    if (takesPromise) values[types.length - 1] = promise;
                    else settled[0] = true;
                    // The call runs off the test thread so that the loop below can keep idling
                    // while it waits on queued work.
                    new Thread(() -> {
                        try {
                            method.invoke(module, values);
                        } catch (Exception e) {
                            // invoke wraps what the method throws; the cause is the method's own
                            // exception.
                            System.out.println(name + " failed " + e.getCause());
                            settled[0] = true;
                        }
                    }).start();
                }
            }
            // This waits at most 400 × 25 ms, which is 10 s, for the promise to settle.
            for (int i = 0; i < 400 && !settled[0]; i++) {
                idle();
                Thread.sleep(25);
            }
            // The extra idle and pause let events sent after settling print before the next call.
            idle();
            Thread.sleep(200);
            idle();
        }
    }
}
