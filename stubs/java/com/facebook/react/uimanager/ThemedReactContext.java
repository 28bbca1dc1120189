// Stand-in for React Native's ThemedReactContext (see README): the context views are made in, on the
// activity that shows them.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        // The first argument is ignored; React Native's class asks it for the current activity.
        super(base);
    }
}
