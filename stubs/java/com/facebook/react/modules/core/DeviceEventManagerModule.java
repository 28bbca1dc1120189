// Stand-in for React Native's DeviceEventManagerModule (see README): its emitter is a JS module, so
// ReactContext.getJSModule reports each event through android.util.Log.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
