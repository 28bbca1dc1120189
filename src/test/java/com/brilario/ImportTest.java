/*
 * Checks how photos enter the app: importPhotos through the system photo picker, generateThumbnail
 * from one URI, filterThumbnails for each preset, and the EXIF rotation in
 * MainActivity.getRotatedBitmap. Each imported photo is written upright as key.jpg, with a
 * key-thumb.jpg whose long side is 960 and one key-thumb-<preset id>.jpg per preset. Source JPEGs
 * from Js.jpeg are red on the left and blue on the right, so pixel colours show which way a photo
 * turned.
 */
package com.brilario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * One preset, so each import writes a single key-thumb-warm.jpg.
     */
    private static final List<Object> PRESETS = List.of(Map.of("id", "warm", "lutName", "noise.png"));

    @Test
    public void importPhotosCopiesThePickedPhotosUprightWithTheirThumbnails() throws Exception {
        MainActivity activity = Js.start();
        ImageFilterModule module = Js.module(activity, "RNTImageFilterManager");
        File imageDirectory = MainApplication.getImageDirectory(activity.getApplicationInfo().dataDir).toFile();

        Js.Reply closed = new Js.Reply();
        module.importPhotos(JavaOnlyArray.from(PRESETS), closed);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker gets no reply and writes no files.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(closed.called());
        assertEquals(0, imageDirectory.list().length);

        Js.Reply reply = new Js.Reply();
        module.importPhotos(JavaOnlyArray.from(PRESETS), reply);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picker takes images only, up to 100 at once.
        assertEquals(100, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(Js.jpeg(new File(activity.getCacheDir(), "a.jpg"),
                400, 200, ExifInterface.ORIENTATION_ROTATE_90)));
        // Unreadable bytes under a .jpg name: the import skips this item, so three picks give two
        // images, while progress still counts all three.
        File notAPhoto = new File(activity.getCacheDir(), "n.jpg");
        Files.write(notAPhoto.toPath(), "not a photo".getBytes());
        picked.addItem(new ClipData.Item(Uri.fromFile(notAPhoto)));
        picked.addItem(new ClipData.Item(Uri.fromFile(Js.jpeg(new File(activity.getCacheDir(), "b.jpg"),
                2000, 1000, ExifInterface.ORIENTATION_NORMAL))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        Object[] args = (Object[]) reply.await();
        assertNull(args[0]);
        ReadableArray images = (ReadableArray) args[1];
        assertEquals(2, images.size());
        // One progress message per picked item, then an empty message that ends the progress.
        assertEquals(List.of("IMPORTING 1 OF 3 PHOTOS", "IMPORTING 2 OF 3 PHOTOS", "IMPORTING 3 OF 3 PHOTOS", ""),
                Js.events("ImportProgress"));
        // ROTATE_90 turns the 400×200 source clockwise to 200×400, so its red left half ends on
        // top and the blue below. The thumbnail scales up to a long side of 960, giving 480×960.
        Bitmap upright = assertImported(images.getMap(0), imageDirectory, 200, 400, 480, 960);
        assertColour(Color.RED, upright.getPixel(100, 50));
        assertColour(Color.BLUE, upright.getPixel(100, 350));
        // An upright 2000×1000 photo keeps its size, and its thumbnail scales down to 960×480.
        assertImported(images.getMap(1), imageDirectory, 2000, 1000, 960, 480);
    }

    @Test
    public void generateThumbnailImportsOnePhotoGivenByUri() throws Exception {
        MainActivity activity = Js.start();
        ImageFilterModule module = Js.module(activity, "RNTImageFilterManager");
        File photo = Js.jpeg(new File(activity.getCacheDir(), "c.jpg"), 300, 600, ExifInterface.ORIENTATION_ROTATE_270);

        Js.Reply reply = new Js.Reply();
        module.generateThumbnail(Uri.fromFile(photo).toString(), JavaOnlyArray.from(PRESETS), reply);

        Object[] args = (Object[]) reply.await();
        assertNull(args[0]);
        File imageDirectory = MainApplication.getImageDirectory(activity.getApplicationInfo().dataDir).toFile();
        // ROTATE_270 turns the 300×600 source counter-clockwise to 600×300, which puts blue on top
        // and red at the bottom.
        Bitmap upright = assertImported(((ReadableArray) args[1]).getMap(0), imageDirectory, 600, 300, 960, 480);
        assertColour(Color.BLUE, upright.getPixel(300, 50));
        assertColour(Color.RED, upright.getPixel(300, 250));
    }

    @Test
    public void filterThumbnailsWritesOneFilePerPresetAndSkipsExistingOnes() throws Exception {
        MainActivity activity = Js.start();
        PresetThumbnailModule module = Js.module(activity, "RNTPresetThumbnailManager");
        File photo = Js.jpeg(new File(activity.getCacheDir(), "k-thumb.jpg"), 120, 90, ExifInterface.ORIENTATION_NORMAL);
        File existing = new File(activity.getCacheDir(), "k-thumb-old.jpg");
        Files.write(existing.toPath(), new byte[]{1, 2, 3});

        // The ?cache query is dropped from the URI. Each preset's file is named from the photo's
        // base name plus the preset id: k-thumb-warm.jpg and k-thumb-old.jpg.
        Js.Reply reply = new Js.Reply();
        module.filterThumbnails(Js.map("photoUri", "file://" + photo + "?cache=7", "presetList", List.of(
                Map.of("id", "warm", "lutName", "noise.png"), Map.of("id", "old", "lutName", "noise.png"))), reply);

        assertNull(reply.await());
        Bitmap warm = BitmapFactory.decodeFile(new File(activity.getCacheDir(), "k-thumb-warm.jpg").getPath());
        // The preset thumbnail keeps the source's 120×90 size.
        assertEquals(120, warm.getWidth());
        assertEquals(90, warm.getHeight());
        // k-thumb-old.jpg already existed, so it is skipped and keeps its three bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void otherExifOrientationsTurnHalfOrLeaveThePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLUE);

        Bitmap rotated = MainActivity.getRotatedBitmap(bitmap, ExifInterface.ORIENTATION_ROTATE_180);
        assertEquals(40, rotated.getWidth());
        // A half turn keeps 40×20 and moves the top-left pixel to the bottom-right corner, 39,19.
        assertColour(Color.BLUE, rotated.getPixel(39, 19));
        // Flips and an undefined orientation return the same bitmap instance, not a copy.
        assertSame(bitmap, MainActivity.getRotatedBitmap(bitmap, ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        assertSame(bitmap, MainActivity.getRotatedBitmap(bitmap, ExifInterface.ORIENTATION_UNDEFINED));
    }

    /** Checks the files and URIs of one imported photo, and returns the photo as written. */
    private static Bitmap assertImported(ReadableMap image, File directory, int width, int height, int thumbWidth, int thumbHeight) {
        String key = image.getString("key");
        assertEquals("file://" + new File(directory, key + ".jpg"), image.getString("uri"));
        assertEquals("file://" + new File(directory, key + "-thumb.jpg"), image.getString("thumbUri"));
        Bitmap photo = BitmapFactory.decodeFile(new File(directory, key + ".jpg").getPath());
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        Bitmap thumb = BitmapFactory.decodeFile(new File(directory, key + "-thumb.jpg").getPath());
        assertEquals(thumbWidth, thumb.getWidth());
        assertEquals(thumbHeight, thumb.getHeight());
        assertTrue(new File(directory, key + "-thumb-warm.jpg").isFile());
        return photo;
    }

    private static void assertColour(int expected, int pixel) {
        // JPEG compression shifts colours, so only the red and blue channels are compared, each
        // within 40 of the expected value.
        assertEquals(Color.red(expected), Color.red(pixel), 40);
        assertEquals(Color.blue(expected), Color.blue(pixel), 40);
    }
}
