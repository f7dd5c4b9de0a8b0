// Part of the React Native stand-in: the JS runtime can't run here, so the bridge's value types
// hold and hand on the values that the app's native modules exchange with the JavaScript side.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);
    boolean isNull(String name);
    boolean getBoolean(String name);
    double getDouble(String name);
    int getInt(String name);
    String getString(String name);
    ReadableMap getMap(String name);
    ReadableArray getArray(String name);
}
