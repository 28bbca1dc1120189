/*
 * View manager "RNTImageFilter" that creates ImageFilterView instances and forwards the "state"
 * prop to them.
 */
package com.brilario;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ReactImageManager extends SimpleViewManager<ImageFilterView> {
    public static final String REACT_CLASS = "RNTImageFilter";
    /**
     * Holds only the most recently created view, which changeFilterValue acts on; it is null until
     * a view is created.
     */
    private ImageFilterView view;

    @Override
    protected ImageFilterView createViewInstance(ThemedReactContext reactContext) {
        view = new ImageFilterView(reactContext);
        return view;
    }

    @ReactProp(name = "state")
    public void setState(ImageFilterView view, ReadableMap state){
        view.setState(state);
    }
    public void changeFilterValue(ReadableMap state){
        this.view.changeFilterValue(state);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
