/*
 * One Robolectric test starts MainActivity through Js and checks the application class, the React
 * context's current activity, the class registered under each JS name and the splash colour. It
 * then hides the splash through the SplashScreen module and checks that the dialog is gone.
 */
package com.brilario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityShowsTheSplashAndRegistersTheModulesAndTheView() {
        MainActivity activity = Js.start();

        assertTrue(activity.getApplication() instanceof MainApplication);
        assertSame(activity, Js.instance(activity).getCurrentReactContext().getCurrentActivity());
        assertTrue(Js.module(activity, "RNTImageFilterManager") instanceof ImageFilterModule);
        assertTrue(Js.module(activity, "RNTPresetThumbnailManager") instanceof PresetThumbnailModule);
        assertTrue(Js.viewManager(activity, "RNTImageFilter") instanceof ReactImageManager);

        // The most recently shown dialog is taken as the splash, so no other dialog may open after
        // it during start.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(0xFF2B2B2B, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        ((SplashScreenModule) Js.module(activity, "SplashScreen")).hide();
        // Robolectric's main looper keeps posted tasks until idled, so this runs whatever hide()
        // posted before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
    }
}
