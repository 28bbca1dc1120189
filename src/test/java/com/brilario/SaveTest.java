/*
 * Checks how edited photos leave the app. saveCurrentPhoto renders the mounted view's state and
 * either stores it in the Digital Film folder, writes it to a filtered folder or a given path, or
 * shares it. savePhotos renders several photos, each from its own state, and saveFilteredPhoto
 * copies an already rendered file into that folder. Replies are read through Js.Reply, where a
 * rejected promise shows up as an AssertionError.
 */
package com.brilario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Test
    public void saveCurrentPhotoRendersTheMountedViewsStateEachWay() throws Exception {
        MainActivity activity = Js.start();
        ImageFilterModule module = Js.module(activity, "RNTImageFilterManager");
        File photo = Js.jpeg(new File(activity.getCacheDir(), "p.jpg"), 200, 100, ExifInterface.ORIENTATION_NORMAL);
        // Only this mounted view's state feeds saveCurrentPhoto; the module is not given the photo
        // or the edits.
        Js.mount(activity, Map.of("photoUri", "file://" + photo, "edits", Map.of("tone.exposure", 20)));

        Js.Reply gallery = new Js.Reply();
        // true saves to the Digital Film folder, which resolves with an empty string and hands the
        // file to the media scanner.
        module.saveCurrentPhoto(true, null, null, gallery);
        assertEquals("", gallery.await());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Digital Film").listFiles();
        assertEquals(1, saved.length);
        assertSize(200, 100, BitmapFactory.decodeFile(saved[0].getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        File thumb = new File(activity.getCacheDir(), "t.jpg");
        Js.Reply filtered = new Js.Reply();
        // With no path, the render goes to a new file under the app's filtered folder, and the
        // resolved URI points to it. The thumbnail path gets a 960×480 copy of the 200×100 render.
        module.saveCurrentPhoto(false, null, "file://" + thumb, filtered);
        String uri = (String) filtered.await();
        assertTrue(uri, uri.startsWith("file://" + new File(activity.getApplicationInfo().dataDir, "filtered") + "/"));
        assertSize(200, 100, BitmapFactory.decodeFile(uri.substring("file://".length())));
        assertSize(960, 480, BitmapFactory.decodeFile(thumb.getPath()));

        File given = new File(activity.getCacheDir(), "given.jpg");
        Js.Reply toPath = new Js.Reply();
        module.saveCurrentPhoto(false, "file://" + given + "?cache=2", null, toPath);
        assertEquals("file://" + given, toPath.await());
        assertSize(200, 100, BitmapFactory.decodeFile(given.getPath()));

        Js.Reply noFolder = new Js.Reply();
        // The folder none does not exist, so the save rejects instead of creating it.
        module.saveCurrentPhoto(false, "file://" + activity.getCacheDir() + "/none/x.jpg", null, noFolder);
        assertTrue(noFolder.await() instanceof AssertionError);

        Js.Reply shared = new Js.Reply();
        // The path base64 means share: the render is offered through a chooser wrapping
        // ACTION_SEND, with read permission granted.
        module.saveCurrentPhoto(false, "base64", null, shared);
        assertEquals("", shared.await());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider; the 35 characters compared are
        // the scheme and authority.
        assertEquals("content://com.brilario.fileprovider", stream.toString().substring(0, 35));
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertSize(200, 100, BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void savePhotosRendersEachPhotoWithItsOwnState() throws Exception {
        MainActivity activity = Js.start();
        File first = Js.jpeg(new File(activity.getCacheDir(), "a.jpg"), 200, 100, ExifInterface.ORIENTATION_NORMAL);
        File second = Js.jpeg(new File(activity.getCacheDir(), "b.jpg"), 60, 120, ExifInterface.ORIENTATION_NORMAL);
        File out = activity.getCacheDir();

        Js.Reply reply = new Js.Reply();
        ((ImageFilterModule) Js.module(activity, "RNTImageFilterManager")).savePhotos(Js.map("photos", List.of(
                Map.of("key", "a", "state", Map.of("photoUri", "file://" + first, "edits", Map.of("tone.contrast", 10)),
                        "newPath", "file://" + out + "/a-new.jpg?cache=1", "thumbUri", "file://" + out + "/a-thumb.jpg"),
                Map.of("key", "b", "state", Map.of("photoUri", "file://" + second, "presetName", "noise.png", "edits", Map.of()),
                        "newPath", out + "/b-new.jpg", "thumbUri", out + "/b-thumb.jpg"))).getArray("photos"), reply);

        ReadableMap uris = (ReadableMap) reply.await();
        // One message per photo in order, then an empty one that ends the progress.
        assertEquals(List.of("PASTING 1 OF 2 PHOTOS", "PASTING 2 OF 2 PHOTOS", ""), Js.events("PasteProgress"));
        assertEquals("file://" + out + "/a-new.jpg", uris.getString("a"));
        assertEquals("file://" + out + "/b-new.jpg", uris.getString("b"));
        assertSize(200, 100, BitmapFactory.decodeFile(out + "/a-new.jpg"));
        assertSize(960, 480, BitmapFactory.decodeFile(out + "/a-thumb.jpg"));
        assertSize(60, 120, BitmapFactory.decodeFile(out + "/b-new.jpg"));
        // Thumbnails scale the long side to 960 whatever the source shape, so 60×120 becomes
        // 480×960.
        assertSize(480, 960, BitmapFactory.decodeFile(out + "/b-thumb.jpg"));
    }

    @Test
    public void saveFilteredPhotoCopiesTheFileIntoANewGalleryFolder() throws Exception {
        MainActivity activity = Js.start();
        File rendered = Js.jpeg(new File(activity.getCacheDir(), "r.jpg"), 20, 10, ExifInterface.ORIENTATION_NORMAL);
        File gallery = new File(Environment.getExternalStorageDirectory(), "Digital Film");
        // The gallery folder does not exist beforehand, so the call has to create it.
        assertFalse(gallery.exists());

        ((ImageFilterModule) Js.module(activity, "RNTImageFilterManager")).saveFilteredPhoto("file://" + rendered + "?cache=5");

        File[] saved = gallery.listFiles();
        assertEquals(1, saved.length);
        // The copy is byte for byte with no re-encoding, and the ?cache query is dropped before
        // the source is read.
        assertArrayEquals(Files.readAllBytes(rendered.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
