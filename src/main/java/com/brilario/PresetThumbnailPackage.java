/*
 * Registers PresetThumbnailModule and one ReactImageManager with React Native, and exposes that
 * same manager instance to native code.
 */
package com.brilario;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PresetThumbnailPackage implements ReactPackage {
    /**
     * Created once per package, so createViewManagers and getReactImageManager return the same
     * instance.
     */
    private ReactImageManager reactImageManager = new ReactImageManager();

    PresetThumbnailPackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<NativeModule>() {{
            add(new PresetThumbnailModule(reactContext));
        }};
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(reactImageManager);
    }

    /**
     * Lets native code call changeFilterValue on the manager React uses.
     */
    public ReactImageManager getReactImageManager(){
        return reactImageManager;
    }
}
