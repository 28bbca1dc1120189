/*
 * Writes one LUT-filtered JPEG per preset next to a given image. It serves JavaScript as
 * "RNTPresetThumbnailManager" and is called directly by MainActivity's import. Each preset map
 * supplies an "id" for the output name and a "lutName" for the lookup bitmap. An output that
 * already exists is not rendered again, and all work runs synchronously on the caller's thread.
 */
package com.brilario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

public class PresetThumbnailModule extends ReactContextBaseJavaModule {
    public PresetThumbnailModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Uris may carry this scheme; it is stripped to get a filesystem path.
     */
    private static String FILE_PREFIX = "file://";

    @Override
    public String getName() {
        return "RNTPresetThumbnailManager";
    }

    @ReactMethod
    public void filterThumbnails(ReadableMap map, Promise promise) {
        String photoUri = map.getString("photoUri");
        ReadableArray presetList = map.getArray("presetList");
        filterThumbnails(getReactApplicationContext(), photoUri,presetList.toArrayList());
        // Resolves with null after every preset is handled, even if some renders failed.
        promise.resolve(null);
    }

    public static void filterThumbnails(Context context,String photoUri, ArrayList<Object> presetList){
        String imagePath = photoUri;
        if(photoUri.startsWith(FILE_PREFIX)){
            imagePath = ImageFilterModule.cleanPath(photoUri.replace(FILE_PREFIX,""));
        }
        for (Object obj:
                presetList) {
            HashMap<String,Object> preset = (HashMap) obj;
            // With id "warm", /dir/K-thumb.jpg becomes /dir/K-thumb-warm.jpg.
            String fileName = imagePath.replace(".jpg","-".concat((String)preset.get("id")).concat(".jpg")).replace(FILE_PREFIX, "");
            fileName = ImageFilterModule.cleanPath(fileName);
            File file = new File(fileName);
            // a filtered thumbnail for this preset already exists
            if(file.exists()){
                continue;
            }
            String lutName = (String)preset.get("lutName");
            // The LUT comes from a drawable whose name is lutName without ".png", looked up in the
            // "com.brilario" package.
            int resId = context.getResources().getIdentifier(lutName.replace(".png", ""), "drawable", "com.brilario");
            Bitmap lutImage = BitmapFactory.decodeResource(context.getResources(), resId);
            // The LUT, the GPUImage and the input bitmap are created anew for each preset.
            GPUImage gpuImage = new GPUImage(context);
            Bitmap inputImage = BitmapFactory.decodeFile(imagePath);
            gpuImage.setImage(inputImage);

            GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
            // Intensity 1.0 applies the lookup table fully.
            lookupFilter.setIntensity(1.0f);
            lookupFilter.setBitmap(lutImage);

            gpuImage.setFilter(lookupFilter);
            try {
                Bitmap resultImage = gpuImage.getBitmapWithFilterApplied();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    resultImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }
            } catch (Exception e) {
                // A failed render is printed and the loop moves on to the next preset.
                e.printStackTrace();
            }

        }
    }

    private synchronized void renderFilteredImage() {}
}
