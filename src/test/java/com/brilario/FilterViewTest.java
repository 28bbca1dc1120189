/*
 * Checks how the state prop of a mounted RNTImageFilter view, and later changeFilterValue calls,
 * turn into a GPUImage filter chain. The first two tests go through the running app via Js; the
 * others drive an ImageProcessor directly. Each filter's value is read by reflection from its
 * private field and compared within 1e-4.
 */
package com.brilario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilterViewTest {
    @Test
    public void theViewLoadsThePhotoAndBuildsTheChainFromItsStateProp() throws Exception {
        MainActivity activity = Js.start();
        File photo = Js.jpeg(new File(activity.getCacheDir(), "p.jpg"), 64, 32, ExifInterface.ORIENTATION_NORMAL);

        // Each edit below maps to one filter value asserted later. Exposure 50 gives gamma 0.7,
        // contrast -40 gives 0.8, white balance -10 gives 4800, saturation 50 gives 1.5 and
        // sharpen 20 gives 0.2. Grain 0 leaves the blend intensity at 1, which keeps the photo
        // unchanged.
        ImageFilterView view = Js.mount(activity, Map.of("photoUri", "file://" + photo, "presetName", "noise.png",
                "edits", Map.of("tone.exposure", 50, "tone.contrast", -40, "hs.highlights", 30, "hs.shadows", 30,
                        "shadows.s_colours", 50, "colour.whitebalance", -10, "colour.saturation", 50,
                        "enhance.sharpen", 20, "enhance.grain", 0, "tone.opacity2", 75)));

        Bitmap loaded = ReflectionHelpers.getField(view.getGPUImage(), "currentBitmap");
        assertEquals(64, loaded.getWidth());
        List<GPUImageFilter> chain = ((GPUImageFilterGroup) view.getFilter()).getFilters();
        // A presetName adds the lookup filter at the front, and the rest follow in this order,
        // ending with the grain blend.
        assertEquals(List.of("GPUImageLookupFilter", "GPUImageGammaFilter", "GPUImageContrastFilter",
                "GPUImageHighlightShadowFilter", "GPUImageHighlightShadowTintFilter", "GPUImageWhiteBalanceFilter",
                "GPUImageSaturationFilter", "GPUImageSharpenFilter", "GPUImageMultiplyBlendFilterCustom"),
                chain.stream().map(filter -> filter.getClass().getSimpleName()).collect(Collectors.toList()));
        // tone.opacity2 of 75 becomes the lookup intensity 0.75.
        assertValue(0.75f, chain.get(0), "intensity");
        assertValue(0.7f, chain.get(1), "gamma");
        assertValue(0.8f, chain.get(2), "contrast");
        assertValue(0.7f, chain.get(3), "highlights");
        assertValue(0.3f, chain.get(3), "shadows");
        assertValue(0.3f, chain.get(4), "shadowTintIntensity");
        assertValue(4800f, chain.get(5), "temperature");
        assertValue(1.5f, chain.get(6), "saturation");
        assertValue(0.2f, chain.get(7), "sharpness");
        assertValue(1f, chain.get(8), "intensity");
    }

    @Test
    public void changeFilterValueSetsTheMountedViewsFiltersWithoutRebuildingThem() throws Exception {
        MainActivity activity = Js.start();
        File photo = Js.jpeg(new File(activity.getCacheDir(), "p.jpg"), 64, 32, ExifInterface.ORIENTATION_NORMAL);
        // Without a presetName the chain has eight filters, and gamma sits at index 0.
        ImageFilterView view = Js.mount(activity, Map.of("photoUri", "file://" + photo, "edits", Map.of()));
        GPUImageFilter group = view.getFilter();
        // Copied so the later check can tell whether the group's list still holds the same filter
        // instances in the same order.
        List<GPUImageFilter> chain = List.copyOf(((GPUImageFilterGroup) group).getFilters());

        ((ImageFilterModule) Js.module(activity, "RNTImageFilterManager"))
                .changeFilterValue(Js.map("tone.exposure", -50, "colour.tint", 10, "enhance.grain", 10));

        assertSame(group, view.getFilter());
        assertEquals(chain, ((GPUImageFilterGroup) group).getFilters());
        assertValue(1.5f, chain.get(0), "gamma");
        // Index 4 is the white balance filter; colour.tint 10 sets its tint to 12.
        assertValue(12f, chain.get(4), "tint");
        // Grain 10 sets the blend intensity to 1 - 0.1^0.08, about 0.17, so some grain shows.
        assertValue(1f - (float) Math.pow(0.1, 0.08), chain.get(7), "intensity");
    }

    @Test
    public void editsMapOntoFilterValuesByTheirSignAndPrecedence() {
        List<GPUImageFilter> chain = filters(processor(Map.of("edits", Map.of("tone.exposure", -50, "tone.contrast", 40,
                "colour.whitebalance", 10))));
        assertEquals(8, chain.size());
        // Exposure and contrast run opposite ways. Exposure -50 gives gamma 1.5 where +50 gave
        // 0.7, and contrast 40 gives 1.4 where -40 gave 0.8.
        assertValue(1.5f, chain.get(0), "gamma");
        assertValue(1.4f, chain.get(1), "contrast");
        assertValue(5500f, chain.get(4), "temperature");

        ImageProcessor processor = processor(Map.of("presetName", "noise.png", "edits", Map.of("opacity.opacity2", 90)));
        assertValue(0.9f, filters(processor).get(0), "intensity");
        // When both keys arrive, tone.opacity2 wins: 20 gives 0.2 even though opacity.opacity2 is
        // 90.
        processor.changeFilterValue(Js.map("tone.opacity2", 20, "opacity.opacity2", 90));
        assertValue(0.2f, filters(processor).get(0), "intensity");
    }

    @Test
    public void tintsFollowTheirColourArrays() {
        List<Float> red = List.of(1f, 0f, 0f, 1f);
        ImageProcessor processor = processor(Map.of("edits", Map.of("highlights.h_colours_colour", red, "shadows.s_colours_colour", red)));
        // Index 3 of the eight-filter chain is the tint filter.
        GPUImageFilter tint = filters(processor).get(3);
        // A colour alone, with no h_colours or s_colours value, gives highlight intensity 0.5 and
        // shadow intensity 0.3.
        assertValue(0.5f, tint, "highlightTintIntensity");
        assertValue(0.3f, tint, "shadowTintIntensity");
        assertArrayEquals(new float[]{1, 0, 0, 1}, ReflectionHelpers.getField(tint, "highlightTintColor"), 0);

        processor.changeFilterValue(Js.map("highlights.h_colours", 40, "highlights.h_colours_colour", List.of(),
                "shadows.s_colours", 40, "shadows.s_colours_colour", List.of(0f, 0f, 1f)));
        // An empty colour list sets the highlight intensity to 0. s_colours 40 gives shadow
        // intensity 0.24, and the three-value colour is not applied, so the shadow colour stays
        // red.
        assertValue(0f, tint, "highlightTintIntensity");
        assertValue(0.24f, tint, "shadowTintIntensity");
        assertArrayEquals(new float[]{1, 0, 0, 1}, ReflectionHelpers.getField(tint, "shadowTintColor"), 0);

        processor.changeFilterValue(Js.map("shadows.s_colours", 40, "shadows.s_colours_colour", List.of()));
        // An empty shadow colour list likewise sets the shadow intensity to 0.
        assertValue(0f, tint, "shadowTintIntensity");
    }

    /** An ImageProcessor set to this state, with no photo to load. */
    private static ImageProcessor processor(Map<String, Object> state) {
        ImageProcessor processor = new ImageProcessor(RuntimeEnvironment.getApplication());
        Map<String, Object> withPhoto = new HashMap<>(state);
        // An empty photoUri means no photo is loaded, and the loaded-bitmap callback does nothing.
        withPhoto.put("photoUri", "");
        processor.setState(RuntimeEnvironment.getApplication(), JavaOnlyMap.from(withPhoto), bitmap -> { });
        return processor;
    }

    private static List<GPUImageFilter> filters(ImageProcessor processor) {
        return ((GPUImageFilterGroup) processor.getCurrentFilter()).getFilters();
    }

    private static void assertValue(float expected, GPUImageFilter filter, String field) {
        assertEquals(field, expected, ReflectionHelpers.<Float>getField(filter, field), 1e-4f);
    }
}
