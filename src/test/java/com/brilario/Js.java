package com.brilario;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the JS half in tests: starts the app as Android does, reaches its modules and view managers
 * through the React context that MainActivity created, and reads the events it reports.
 */
final class Js {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ReactInstanceManager instance(Activity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @SuppressWarnings("unchecked")
    static <T> T module(Activity activity, String name) {
        return (T) instance(activity).getCurrentReactContext().getNativeModule(name);
    }

    static ViewManager viewManager(Activity activity, String name) {
        // findFirst().get() throws when no manager has this name.
        return instance(activity).getViewManagers().stream().filter(manager -> manager.getName().equals(name)).findFirst().get();
    }

    /** Mounts an RNTImageFilter view in the activity's window, as React Native mounts one, and sets its state prop. */
    static ImageFilterView mount(MainActivity activity, Map<String, Object> state) {
        ReactImageManager manager = (ReactImageManager) viewManager(activity, ReactImageManager.REACT_CLASS);
        ReactApplicationContext reactContext = (ReactApplicationContext) instance(activity).getCurrentReactContext();
        ImageFilterView view = manager.createView(new ThemedReactContext(reactContext, activity));
        // The view is attached to the window before its prop is set, so it already has a window
        // when the state arrives.
        activity.setContentView(view);
        manager.updateProperties(view, map("state", state));
        return view;
    }

    /** A JS object from keys and values in turn; nested maps and lists become bridge maps and arrays. */
    static JavaOnlyMap map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Needs an even count; a key without a value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return JavaOnlyMap.from(map);
    }

    /** The messages of the events of this name that reached JS, in order. */
    static List<String> events(String name) {
        // Events are read back from the React context's log lines; after the message come the two
        // characters }], which are cut off.
        String prefix = "RCTDeviceEventEmitter.emit [" + name + ", {message=";
        return ShadowLog.getLogsForTag(ReactContext.TAG).stream().map(log -> log.msg).filter(msg -> msg.startsWith(prefix))
                .map(msg -> msg.substring(prefix.length(), msg.length() - 2)).collect(Collectors.toList());
    }

    /** Writes a JPEG whose left half is red and right half blue, with the given EXIF orientation. */
    static File jpeg(File file, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // For an odd width the blue half is one column wider, as it starts at width / 2 rounded
        // down: width 5 gives red columns 0 and 1, blue 2 to 4.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The pixels stay unturned; only the EXIF tag says how the photo should be turned.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * A callback or promise as JS passes it; await returns the callback's arguments or the resolved value. As in
     * React Native, a promise settles once: a later resolve or reject is ignored.
     */
    static class Reply implements Callback, Promise {
        private final CountDownLatch done = new CountDownLatch(1);
        private Object value;

        @Override
        public void invoke(Object... args) {
            // A callback may be invoked again; each call replaces the stored arguments.
            value = args;
            done.countDown();
        }

        @Override
        public void resolve(Object value) {
            if (called()) return;
            this.value = value;
            done.countDown();
        }

        @Override
        public void reject(String code, String message) {
            if (called()) return;
            // A rejection is stored as the value instead of thrown, so tests check for it with
            // instanceof.
            value = new AssertionError(code + ": " + message);
            done.countDown();
        }

        boolean called() {
            return done.getCount() == 0;
        }

        Object await() throws InterruptedException {
            // Fails the test after 30 seconds without a reply instead of hanging.
            assertTrue("no reply", done.await(30, TimeUnit.SECONDS));
            return value;
        }
    }
}
