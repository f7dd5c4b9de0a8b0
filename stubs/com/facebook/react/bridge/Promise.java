// Part of the React Native stand-in: the JavaScript runtime can't run here, so this host only
// creates the app's native modules and hands on what they exchange with the JavaScript side.
package com.facebook.react.bridge;

/** The answer to a JavaScript call: resolved with a value or rejected with an error. */
public interface Promise {
    void resolve(Object value);
    void reject(String code, Throwable error);
    void reject(Throwable error);
}
