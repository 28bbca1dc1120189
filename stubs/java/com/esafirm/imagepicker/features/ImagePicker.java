// Stand-in for the image picker library's ImagePicker (see README), which no registry reached here
// serves: it asks Android's own picker for images and reads its result into images with file paths.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    public static final int RC_IMAGE_PICKER = 553;
    // The picker's result holds content URIs, which only a ContentResolver turns into paths.
    private static Context context;
    private final Activity activity;
    private boolean multi;
    private boolean includeVideo = true;
    private int limit;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        context = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    /**
     * Below API 33 the limit is ignored, since ACTION_GET_CONTENT takes no count, unlike the
     * library, which caps the selection.
     */
    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Android's picker shows its own folders and toolbar. */
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    /**
     * The title is ignored, unlike the library, which shows it on its own picker's toolbar in
     * folder mode.
     */
    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    /** Android's picker offers no camera. */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    /**
     * Opens Android's system picker, not the library's own picker screen.
     */
    public void start() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (multi) {
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(limit, MediaStore.getPickImagesMaxLimit()));
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
        }
        if (!includeVideo) {
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            images.add(new Image(getPath(uri)));
        }
        return images;
    }

    private static String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
