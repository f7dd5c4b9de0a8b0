// Part of the React Native stand-in: the JS runtime can't run here, so the bridge's value types
// hold and hand on the values that the app's native modules exchange with the JavaScript side.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();
    boolean isNull(int index);
    boolean getBoolean(int index);
    double getDouble(int index);
    int getInt(int index);
    String getString(int index);
    ReadableArray getArray(int index);
    ReadableMap getMap(int index);
}
