/*
 * Shows a filtered photo on screen: setState keeps the state map, and its ImageProcessor both
 * loads the photo into this view and builds the filter group. changeFilterValue adjusts that group
 * in place and re-renders, but leaves the stored state unchanged.
 */
package com.brilario;

import android.content.Context;

import com.facebook.react.bridge.ReadableMap;

import jp.co.cyberagent.android.gpuimage.CustomGPUImageView;

public class ImageFilterView extends CustomGPUImageView implements GPUImageInterface {
    private ReadableMap currentState;
    private final ImageProcessor imageProcessor;

    public ImageFilterView(Context context) {
        super(context);
        this.imageProcessor = new ImageProcessor(context);
    }

    public void setState(ReadableMap state) {
        currentState = state;

        setFilter(imageProcessor.setState(getContext(), state, this));
    }

    public void changeFilterValue(ReadableMap edits) {
        this.imageProcessor.changeFilterValue(edits);
        this.requestRender();
    }

    public ReadableMap getCurrentState() {
        return currentState;
    }
}
