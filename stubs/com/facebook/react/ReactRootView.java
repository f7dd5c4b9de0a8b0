// Part of the React Native stand-in: the JavaScript runtime can't run here, so this host only
// creates the app's native modules and hands on what they exchange with the JavaScript side.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/** Shows which JavaScript component it was asked to start, with which properties. */
public class ReactRootView extends TextView {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        setText(moduleName + " " + (initialProperties == null ? "{}" : initialProperties.toString()));
    }
}
