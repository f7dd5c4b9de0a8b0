// Part of the React Native stand-in: the JavaScript runtime can't run here, so this host only
// creates the app's native modules and hands on what they exchange with the JavaScript side.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
