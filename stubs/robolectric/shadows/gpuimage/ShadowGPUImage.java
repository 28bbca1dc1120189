// Stand-in for the GPU (see README): GPUImage draws through OpenGL ES and a device-only native library,
// which no JVM has. This Robolectric shadow, set for every test and run in robolectric.properties, lets
// the GL check pass and renders offscreen by returning the loaded image unfiltered. The filters, their
// chains and values stay the real library's.
package shadows.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPUImage.class)
public class ShadowGPUImage {
    @Implementation
    protected boolean supportsOpenGLES2(Context context) {
        return true;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
