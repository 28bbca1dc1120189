/*
 * Registers the app's three React Native packages with the host and provides the folder where
 * imported photos live. getPackages builds the packages when the host asks for them: the
 * splash-screen package, PresetThumbnailPackage, and an inline package whose only native module is
 * ImageFilterModule. That module is built around the image manager of the same
 * PresetThumbnailPackage instance.
 */
package com.brilario;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

/**
 * Hosts the app's React Native packages. ImageFilterModule is handed the view manager of
 * PresetThumbnailPackage, so that changeFilterValue reaches the view that JS mounted.
 */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // Kept in one local so that the package registered below and the manager given to
            // ImageFilterModule come from the same object.
            PresetThumbnailPackage presetThumbnailPackage = new PresetThumbnailPackage();
            ReactPackage imageFilterPackage = new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return Collections.singletonList(new ImageFilterModule(reactContext, presetThumbnailPackage.getReactImageManager()));
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    // This package adds a module only; the view managers come from
                    // PresetThumbnailPackage.
                    return Collections.emptyList();
                }
            };
            return Arrays.asList(new SplashScreenReactPackage(), presetThumbnailPackage, imageFilterPackage);
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * The folder that imported photos and their thumbnails are written to, created if missing.
     */
    public static Path getImageDirectory(String dataDir) {
        Path directory = Paths.get(dataDir, "images");
        // mkdirs returns false when the folder already exists, and the result is not checked, so
        // an existing folder is reused as is.
        directory.toFile().mkdirs();
        return directory;
    }
}
