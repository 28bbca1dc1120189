/*
 * Lets one image-loading call target either an on-screen view or an offscreen renderer.
 */
package com.brilario;

import android.graphics.Bitmap;

public interface GPUImageInterface {

    void setImage(Bitmap bitmap);
}
