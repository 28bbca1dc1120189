/*
 * main hands this class to JUnitCore, which honours @RunWith, so the one test runs inside
 * Robolectric even from a plain launch, and turns the outcome into the exit status. The test
 * builds the activity first, then reaches the React instance through the application's host.
 */
package com.brilario;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches MainActivity through the manifest's MainApplication under Robolectric
 * and prints the native modules and view managers that JS can reach.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit status is 0 only if the test passed, else 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // setup() runs create, start, resume and visible, so the activity is resumed before
        // anything is read from it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails with ClassCastException unless the manifest's application implements
        // ReactApplication.
        ReactInstanceManager instance = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        System.out.println("started " + activity.getApplication().getClass().getSimpleName() + " and "
                + activity.getClass().getSimpleName() + " for component \"" + activity.getMainComponentName() + "\"");
        for (NativeModule module : instance.getCurrentReactContext().getNativeModules()) {
            System.out.println("native module: " + module.getName());
        }
        for (ViewManager viewManager : instance.getViewManagers()) {
            System.out.println("view manager: " + viewManager.getName());
        }
    }
}
