// Part of the React Native stand-in: the JS runtime can't run here, so the bridge's value types
// hold and hand on the values that the app's native modules exchange with the JavaScript side.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushNull();
    void pushBoolean(boolean value);
    void pushDouble(double value);
    void pushInt(int value);
    void pushString(String value);
    void pushArray(WritableArray array);
    void pushMap(WritableMap map);
}
