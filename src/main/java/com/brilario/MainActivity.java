/*
 * Hosts the React Native "brilario" screen and imports photos picked with ImagePicker. The import
 * reads all three fields, so setCallback, setPresetList and setReactContext must be called before
 * a picker result arrives. On a result, a worker thread re-encodes each photo upright under a
 * random UUID name. It then writes a thumbnail and per-preset filtered thumbnails, emitting
 * "ImportProgress" events as it goes. Finally it passes the imported photos to the stored
 * callback.
 */
package com.brilario;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    /**
     * Invoked as (null, array of imported photo maps) when an import finishes.
     */
    private Callback callback;
    /**
     * Forwarded to PresetThumbnailModule.filterThumbnails for each imported thumbnail.
     */
    private ReadableArray presetList;
    private ReactApplicationContext reactApplicationContext;
    @Override
    protected String getMainComponentName() {
        return "brilario";
    }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // Shown before super.onCreate starts loading the React Native screen.
      SplashScreen.show(this);
    super.onCreate(savedInstanceState);
  }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results ImagePicker does not claim go to super, so ReactActivity still handles them.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            //call image import onto worker thread
            Thread thread = new Thread(()->{
                try {
                    onImportImages(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each photo gets one progress event before its files are written. A photo whose copy fails is
     * left out of the result but still counted in the progress text. A final event with an empty
     * message marks the end.
     */
    private void onImportImages(Intent data){
        List<Image> images = ImagePicker.getImages(data);
        WritableArray newImages = Arguments.createArray();
        Path fileDir = MainApplication.getImageDirectory(getApplication().getApplicationInfo().dataDir);

        for(int i = 0; i < images.size(); i++){
            WritableMap map = Arguments.createMap();
            // With three photos, the messages run from "IMPORTING 1 OF 3 PHOTOS" to "IMPORTING 3
            // OF 3 PHOTOS".
            String message = String.format("IMPORTING %d OF %d PHOTOS",(i+1),images.size());
            map.putString("message",message);
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ImportProgress", map);

            // The progress map was already handed to emit, so the result entry needs a new map.
            map = Arguments.createMap();
            Image image = images.get(i);

            String path = image.getPath();
            // A key K yields K.jpg and K-thumb.jpg in the image directory.
            String key = UUID.randomUUID().toString();
            map.putString("key", key);
            String filename = key + ".jpg";
            String thumbFilename = key.concat("-thumb.jpg");
            Path filePath = fileDir.resolve(filename);
            Path thumbFilePath = fileDir.resolve(thumbFilename);
            map.putString("uri", "file://" + filePath.toString());
            map.putString("thumbUri", "file://" + thumbFilePath.toString());
            try {
                //re-encode the image instead of copying it, so that the orientation is applied
                copyImage(path,filePath.toString());
                // The thumbnail is made from the rotated copy, so it shares its orientation, and
                // the preset thumbnails are derived from that thumbnail file.
                ImageFilterModule.createThumbnail(BitmapFactory.decodeFile(filePath.toString()), thumbFilePath.toString());
                PresetThumbnailModule.filterThumbnails(reactApplicationContext,thumbFilePath.toString(),presetList.toArrayList());
                // Only photos that were copied are listed, so no uri points to a missing file.
                newImages.pushMap(map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        WritableMap map = Arguments.createMap();
        String message = "";
        map.putString("message",message);
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ImportProgress", map);

        callback.invoke(null, newImages);
    }
    /**
     * Decoding the source and compressing it again as JPEG at quality 100 writes pixels that are
     * already upright. An undecodable source or a failed compress raises IOException.
     */
    private void copyImage(String source, String destination) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        ExifInterface exifInterface = new ExifInterface(source);
        // A missing orientation tag yields ORIENTATION_UNDEFINED, which is left unrotated.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        bitmap = getRotatedBitmap(bitmap, orientation);
        try (FileOutputStream fos = new FileOutputStream(destination)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw new IOException("Cannot write " + destination);
            }
            fos.flush();
        }
    }
    /**
     * Method rotates the given bitmap based on the orientation tag
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int orientationTag) {
        // Only the three rotation tags change the bitmap; flips, transposes and UNDEFINED return
        // it unchanged.
        switch (orientationTag) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                // A 4000x3000 bitmap tagged ROTATE_90 comes back as 3000x4000, turned clockwise.
                bitmap = rotateImage(bitmap, 90);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                bitmap = rotateImage(bitmap, 180);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                bitmap = rotateImage(bitmap, 270);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                return bitmap;
            }
            default: {
                return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * Returns a new filtered bitmap through a rotation matrix; src itself is not modified.
     */
    private static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    public void setPresetList(ReadableArray presetList){
        this.presetList = presetList;
    }

    public void setReactContext(ReactApplicationContext context){
        this.reactApplicationContext = context;
    }
}
