// Part of the React Native stand-in: the image picker package's callback (obfuscated name), through
// which the hosting activity receives the listener for permission results.
package com.imagepicker.b;

import com.facebook.react.modules.core.PermissionListener;

public interface a_2 {
    void a(PermissionListener listener);
}
