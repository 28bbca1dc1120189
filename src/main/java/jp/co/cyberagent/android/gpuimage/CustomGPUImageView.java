package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

/**
 * The GPUImageView that the app's filter view is built on.
 */
public class CustomGPUImageView extends GPUImageView {
    /**
     * Only this constructor exists, so the view is built in code, not inflated from layout XML.
     */
    public CustomGPUImageView(Context context) {
        super(context);
    }
}
