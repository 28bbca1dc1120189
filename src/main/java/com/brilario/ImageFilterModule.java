/*
 * Exposes photo import, filtered rendering, saving, sharing and thumbnail generation to React
 * Native JavaScript under the name RNTImageFilterManager. Rendering follows one path: a fresh
 * ImageProcessor turns a state map (photoUri, optional presetName, edits) into a filter group, an
 * offscreen GPUImage2 renders it to a Bitmap, and saveCurrentPhoto(Bitmap, ...) writes, shares or
 * registers the result. Batch saves run on a background thread and report progress through
 * PasteProgress events, while live slider edits go to ReactImageManager instead. Output lands in a
 * public Digital Film folder, the app's private filtered folder, a caller-given path, or the cache
 * images folder used for sharing.
 */
package com.brilario;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.esafirm.imagepicker.features.ImagePicker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ImageFilterModule extends ReactContextBaseJavaModule {
    /**
     * Target of changeFilterValue; set by the constructor and never replaced.
     */
    private ReactImageManager reactImageManager;

    public ImageFilterModule(ReactApplicationContext reactContext, ReactImageManager reactImageManager) {
        super(reactContext);
        this.reactImageManager = reactImageManager;
    }

    @Override
    public String getName() {
        return "RNTImageFilterManager";
    }

    @ReactMethod
    public void importPhotos(ReadableArray presets, Callback callback) {
        // The cast assumes the current activity is MainActivity; the callback, presets and context
        // are stored on it before the picker starts, and this module never invokes the callback
        // itself.
        MainActivity activity = ((MainActivity) getCurrentActivity());

        activity.setCallback(callback);
        activity.setPresetList(presets);
        activity.setReactContext(getReactApplicationContext());

        // Multi-select, images only, at most 100, grouped by folder, with no camera tile.
        ImagePicker.create(activity)
                .multi()
                .includeVideo(false)
                .limit(100)
                .folderMode(true)
                .toolbarFolderTitle("Your folders")
                .showCamera(false)
                .start();
    }

    @ReactMethod
    public void savePhotos(ReadableArray photos, Promise promise) {
        // The work runs on a new thread so this bridge call returns at once; the promise is
        // settled from that thread.
        Thread thread = new Thread(() -> {
            try {
                savePhotosThreaded(photos, promise);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    private void savePhotosThreaded(ReadableArray photos, Promise promise) throws IOException {
        WritableMap ret = Arguments.createMap();

        // Photos are handled in order, one at a time; ret maps each photo's key to the URI its
        // render was written to.
        for (int i = 0; i < photos.size(); i++) {
            WritableMap progress = Arguments.createMap();

            // The counter is 1-based: with 3 photos the messages run from PASTING 1 OF 3 to
            // PASTING 3 OF 3.
            progress.putString("message", String.format("PASTING %d OF %d PHOTOS", i + 1, photos.size()));
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PasteProgress", progress);


            // A new processor and renderer for each photo, so no image or filter setting carries
            // over from the previous one.
            ImageProcessor imageProcessor = new ImageProcessor(getReactApplicationContext());
            GPUImage2 gpuImage = new GPUImage2(getReactApplicationContext());
            ReadableMap currentPhoto = photos.getMap(i);
            // setState also loads photoUri into gpuImage, so this one call sets both the image and
            // its filter group.
            gpuImage.setFilter(imageProcessor.setState(getReactApplicationContext(), currentPhoto.getMap("state"), gpuImage));

            String newPath = null;
            String thumbUri = null;
            // Without newPath, saveCurrentPhoto picks a new UUID file in the app's filtered
            // folder; thumbUri is cleaned there too and, when present, receives a 960-pixel
            // thumbnail.
            if (currentPhoto.hasKey("newPath")) {
                newPath = cleanPath(currentPhoto.getString("newPath"));
            }
            if (currentPhoto.hasKey("thumbUri")) {
                thumbUri = currentPhoto.getString("thumbUri");
            }

            Bitmap currentBitmap = gpuImage.getBitmapWithFilterApplied();

            String uri = saveCurrentPhoto(currentBitmap, false, newPath, thumbUri);
            ret.putString(currentPhoto.getString("key"), uri);
        }

        // A last event with an empty message marks the end of the batch and is sent before the
        // promise resolves.
        WritableMap progress = Arguments.createMap();
        progress.putString("message", "");
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PasteProgress", progress);
        promise.resolve(ret);
    }

    public static String cleanPath(String path) {
        if (path.contains("?cache=")) {
            path = path.substring(0, path.indexOf("?cache="));
        }
        if (path.startsWith("file://")) {
            path = path.replace("file://", "");
        }
        return path;
    }

    @ReactMethod
    public void saveFilteredPhoto(String oldImage) throws IOException {
        // Copies the source bytes unchanged, with no filter applied, into the Digital Film folder
        // under a new UUID name, then hands the copy to the media scanner so galleries list it.
        String oldImageSrc = cleanPath(oldImage);
        getSavedPhotoPath().toFile().mkdirs();
        String nextFilePath = getSavedPhotoPath().resolve(UUID.randomUUID().toString() + ".jpg").toString();
        try (FileInputStream inStream = new FileInputStream(oldImageSrc);
             FileOutputStream outStream = new FileOutputStream(nextFilePath)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // transferTo copies from offset 0 over the input channel's whole size in one call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        MediaScannerConnection.scanFile(getReactApplicationContext(), new String[]{nextFilePath}, new String[]{"image/jpg"}, null);
    }

    @ReactMethod
    public void saveCurrentPhoto(boolean saveToGallery, String path, String thumbPath, Promise promise) {
        // Starts from the root view of the current activity and takes the first ImageFilterView
        // found depth-first.
        View view = getCurrentActivity().findViewById(android.R.id.content).getRootView();
        ImageFilterView ifv = (ImageFilterView) findImageFilterView(view);

        ImageProcessor imageProcessor = new ImageProcessor(getReactApplicationContext());
        GPUImage2 gpuImage = new GPUImage2(getReactApplicationContext());
        // Re-renders the state last passed to the view's setState on a new offscreen renderer
        // instead of reading pixels back from the screen.
        gpuImage.setFilter(imageProcessor.setState(getReactApplicationContext(), ifv.getCurrentState(), gpuImage));
        Bitmap currentBitmap = gpuImage.getBitmapWithFilterApplied();
        // path and thumbPath may be null; the returned string follows the rules of the Bitmap
        // overload below.
        String uri = saveCurrentPhoto(currentBitmap, saveToGallery, path, thumbPath);

        if (uri == null) {
            promise.reject("code", "message");
        }

        promise.resolve(uri);
    }

    private Path getSavedPhotoPath() {
        // Public folder on external storage; files saved here are handed to the media scanner.
        return Paths.get(Environment.getExternalStorageDirectory().getAbsolutePath(), "Digital Film");
    }

    private Path getFilteredPhotoPath() {
        // App-private data directory, used for renders that are not saved to the gallery and have
        // no given path.
        String dir = getCurrentActivity().getApplication().getApplicationInfo().dataDir;
        return Paths.get(dir, "filtered");
    }

    public String saveCurrentPhoto(Bitmap bitmap, boolean saveToGallery, String path, String thumbPath) {
        if (path != null) {
            path = cleanPath(path);
        }
        if (thumbPath != null) {
            thumbPath = cleanPath(thumbPath);
        }

        if (path == null) {
            // For example, saveToGallery true gives .../Digital Film/<uuid>.jpg and false gives
            // <dataDir>/filtered/<uuid>.jpg.
            Path saveDir = saveToGallery ? getSavedPhotoPath() : getFilteredPhotoPath();
            File saveDirFile = new File(saveDir.toString());
            if (!saveDirFile.exists()) {
                saveDirFile.mkdirs();
            }
            Path fullPath = saveDir.resolve(UUID.randomUUID().toString() + ".jpg");
            path = fullPath.toString();
        } else if (path.equals("base64")) {
            try {
                // Save the image to a file
                File cachePath = new File(getCurrentActivity().getCacheDir(), "images");
                cachePath.mkdirs(); // Create directories if necessary
                // Each share overwrites the same cache file.
                File imageFile = new File(cachePath, "shared_image.jpg");
                FileOutputStream stream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();

                // Get a content URI for the image file
                Uri imageUri = FileProvider.getUriForFile(getReactApplicationContext(), "com.brilario.fileprovider", imageFile);

                // Create a sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // This read grant is what allows the chosen app to open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(imageUri, getReactApplicationContext().getContentResolver().getType(imageUri));

                // Only the chooser is started; the method then returns an empty string without
                // waiting for the share to finish.
                getCurrentActivity().startActivity(Intent.createChooser(shareIntent, "Share"));
            } catch (IOException e) {
                System.out.println(e);
                return null;
            }
            return "";
        }

        // The JPEG is written at quality 100, and the stream is closed before the scan or
        // thumbnail steps below.
        try (FileOutputStream stream = new FileOutputStream(path)) {
            // A null uri tells the callers that the photo was not saved.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Gallery saves go to the media scanner and return an empty string; they never get a
        // thumbnail, even when thumbPath is set.
        if (saveToGallery) {
            MediaScannerConnection.scanFile(getReactApplicationContext(), new String[]{path}, new String[]{"image/jpg"}, null);
            return "";
        } else {
            if (thumbPath != null) {
                createThumbnail(bitmap, thumbPath);
            }
            return path.startsWith("file://") ? path : "file://" + path;
        }
    }

    /**
     * Scales the bitmap to fit a 960 by 960 box, keeping its aspect ratio, and writes a quality 90
     * JPEG; smaller images are scaled up, and write errors are only printed.
     */
    public static void createThumbnail(Bitmap bmp, String path) {
        if (path.contains("?cache=")) {
            path = path.substring(0, path.indexOf("?cache="));
        }
        try (FileOutputStream stream = new FileOutputStream(path)) {
            float thumbWidth = 960;
            float thumbHeight = 960;

            // Example: 4000x3000 gives min(0.24, 0.32) = 0.24, so 960x720; 480x360 gives a ratio
            // of 2 and also ends at 960x720.
            float thumbRatio = Math.min(thumbWidth / bmp.getWidth(),
                    thumbHeight / bmp.getHeight());

            int width = Math.round(thumbRatio * bmp.getWidth());
            int height = Math.round(thumbRatio * bmp.getHeight());

            Bitmap out = Bitmap.createScaledBitmap(bmp, width, height, true);
            out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first search in child order that returns the first ImageFilterView, or null if there
     * is none; the argument is cast to ViewGroup, so it must be one.
     */
    private View findImageFilterView(View view) {
        ViewGroup viewGroup = (ViewGroup) view;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ImageFilterView) {
                return child;
            }

            if (child instanceof ViewGroup) {
                // A match deep inside an earlier child wins over any later sibling.
                View result = findImageFilterView(child);
                if (result != null) return result;
            }
        }

        return null;
    }

    @ReactMethod
    public void generateThumbnail(String imageURI, ReadableArray presetList, Callback callback) throws IOException {
        // The image is read twice from the content resolver, once decoded to a Bitmap and once as
        // a stream for the EXIF orientation, and the rotation is applied before any file is
        // written.
        Uri uri = Uri.parse(imageURI);
        Bitmap rawBitmap = MediaStore.Images.Media.getBitmap(getReactApplicationContext().getContentResolver(), uri);
        InputStream ins = getReactApplicationContext().getContentResolver().openInputStream(uri);
        ExifInterface exif = new ExifInterface(ins);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        ins.close();
        Bitmap bitmap = MainActivity.getRotatedBitmap(rawBitmap, orientation);

        // Both files go into the app's image directory under one UUID: <id>.jpg at quality 100 and
        // <id>-thumb.jpg at up to 960 pixels.
        Path tempDir = MainApplication.getImageDirectory(getReactApplicationContext().getApplicationInfo().dataDir);

        WritableArray result = Arguments.createArray();
        WritableMap image = Arguments.createMap();

        String id = UUID.randomUUID().toString();

        image.putString("key", id);

        String fullFileName = id + ".jpg";
        String thumbFileName = id + "-thumb.jpg";


        Path fullFilePath = tempDir.resolve(fullFileName);
        Path thumbFilePath = tempDir.resolve(thumbFileName);

        image.putString("uri", "file://" + fullFilePath.toString());
        image.putString("thumbUri", "file://" + thumbFilePath.toString());

        result.pushMap(image);

        FileOutputStream out = new FileOutputStream(fullFilePath.toString());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();


        createThumbnail(bitmap, thumbFilePath.toString());
        // Preset previews are made from the thumbnail file, not the full image, and finish before
        // the callback runs.
        PresetThumbnailModule.filterThumbnails(getReactApplicationContext(), thumbFilePath.toString(), presetList.toArrayList());
        // Node-style callback: a null error first, then the one-item array.
        callback.invoke(null, result);
    }


    @ReactMethod
    public void changeFilterValue(ReadableMap edits) {
        // Live slider changes go to ReactImageManager rather than through the offscreen render
        // path above.
        reactImageManager.changeFilterValue(edits);
    }

    /**
     * GPUImage subclass that satisfies GPUImageInterface, so ImageProcessor.setState can load a
     * photo into an offscreen renderer the same way it does into ImageFilterView.
     */
    class GPUImage2 extends GPUImage implements GPUImageInterface {
        public GPUImage2(Context context) {
            super(context);
        }

        @Override
        public void setImage(Bitmap bitmap) {
            super.setImage(bitmap);
        }

    }
}
