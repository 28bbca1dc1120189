/*
 * Turns a photo-state map into a GPUImage filter chain and keeps a reference to each stage, so
 * later edit maps can adjust it in place. setState loads the photo into the target, rebuilds the
 * whole chain and then applies the edits. changeFilterValue and getCurrentFilter act on that
 * chain, so setState must run first or the filter fields are null. Each edit is read from a dotted
 * key and mapped onto its own stage's parameter, and a key absent from the map leaves that stage
 * as it was.
 */
package com.brilario;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroupCustom;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowTintFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilterCustom;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class ImageProcessor {
    /**
     * Rebuilt on each setState; the filter fields below point into it.
     */
    private GPUImageFilterGroupCustom filterGroup;
    private GPUImageLookupFilter gpuImageLookupFilter;
    private GPUImageGammaFilter gpuImageGammaFilter;
    private GPUImageContrastFilter gpuImageContrastFilter;
    private GPUImageHighlightShadowFilter gpuImageHighlightShadowFilter;
    private GPUImageHighlightShadowTintFilter gpuImageHighlightShadowTintFilter;
    private GPUImageWhiteBalanceFilter gpuImageWhiteBalanceFilter;
    private GPUImageSaturationFilter gpuImageSaturationFilter;
    private GPUImageSharpenFilter gpuImageSharpenFilter;
    private GPUImageMultiplyBlendFilterCustom gpuImageMultiplyBlendFilter;
    /**
     * Decoded once per processor and reused as the blend bitmap of every chain it builds.
     */
    private final Bitmap noiseFile;

    ImageProcessor(Context context) {
        this.noiseFile = BitmapFactory.decodeResource(context.getResources(), R.drawable.noise);
    }

    public GPUImageFilter setState(Context context, ReadableMap newState, GPUImageInterface gpuImage) {
        ReadableMap edits = newState.getMap("edits");
        gpuImage.setImage(BitmapFactory.decodeFile(newState.getString("photoUri").replace("file://", "")));

        // The name without its .png suffix is used as a drawable resource name; an absent
        // presetName, or one that becomes empty, means no lookup stage.
        String presetName = newState.hasKey("presetName") ? newState.getString("presetName").replace(".png", "") : "";
        refreshPipeline(context, context.getResources(), presetName);
        // Edits are applied after the rebuild, so every stage starts from its defaults and then
        // takes only the values present in edits.
        processSettings(edits);

        return this.filterGroup;
    }

    private void processSettings(ReadableMap edits) {
        // Each step writes to a different stage, so their order here does not change the result;
        // the render order is fixed in refreshPipeline.
        processPreset(edits);
        processExposure(edits);
        processContrast(edits);
        processHighlightsAndShadows(edits);
        processHighlightAndShadowTint(edits);
        processWhiteBalanceAndTint(edits);
        processSaturation(edits);
        processSharpness(edits);
        processGrain(edits);
    }

    private void refreshPipeline(Context context, Resources resources, String presetName) {
        this.filterGroup = new GPUImageFilterGroupCustom();
        // The lookup filter is always created, even with no preset, so processPreset can set its
        // intensity without a null check; it joins the group only when a preset is named.
        this.gpuImageLookupFilter = new GPUImageLookupFilter();
        if (!presetName.equals("")) {
            Bitmap lookup = BitmapFactory.decodeResource(resources,
                    resources.getIdentifier(presetName, "drawable", "com.brilario"));
            this.gpuImageLookupFilter.setBitmap(lookup);
            this.filterGroup.addFilter(this.gpuImageLookupFilter);
        }
        // Gamma and contrast start at 1, and the other stages start at their library defaults,
        // until edits change them.
        this.gpuImageGammaFilter = new GPUImageGammaFilter(1);
        this.filterGroup.addFilter(this.gpuImageGammaFilter);
        this.gpuImageContrastFilter = new GPUImageContrastFilter(1);
        this.filterGroup.addFilter(this.gpuImageContrastFilter);
        this.gpuImageHighlightShadowFilter = new GPUImageHighlightShadowFilter();
        this.filterGroup.addFilter(this.gpuImageHighlightShadowFilter);
        this.gpuImageHighlightShadowTintFilter = new GPUImageHighlightShadowTintFilter();
        this.filterGroup.addFilter(this.gpuImageHighlightShadowTintFilter);
        this.gpuImageWhiteBalanceFilter = new GPUImageWhiteBalanceFilter();
        this.filterGroup.addFilter(this.gpuImageWhiteBalanceFilter);
        this.gpuImageSaturationFilter = new GPUImageSaturationFilter();
        this.filterGroup.addFilter(this.gpuImageSaturationFilter);
        this.gpuImageSharpenFilter = new GPUImageSharpenFilter();
        this.filterGroup.addFilter(this.gpuImageSharpenFilter);
        // The noise blend is added last, so grain is applied after every tone and colour stage.
        this.gpuImageMultiplyBlendFilter = new GPUImageMultiplyBlendFilterCustom();
        this.gpuImageMultiplyBlendFilter.setBitmap(this.noiseFile);
        this.filterGroup.addFilter(this.gpuImageMultiplyBlendFilter);
    }

    private void processPreset(ReadableMap edits) {
        if (edits.hasKey("tone.opacity2") || edits.hasKey("opacity.opacity2")) {
            // tone.opacity2 wins when both keys are present; for example, 75 gives an intensity of
            // 0.75.
            float percent = (float) (edits.hasKey("tone.opacity2") ? edits.getDouble("tone.opacity2") : edits.getDouble("opacity.opacity2"));
            this.gpuImageLookupFilter.setIntensity(percent / 100f);
        }
    }

    private void processExposure(ReadableMap edits) {
        if (edits.hasKey("tone.exposure")) {
            float rawExposure = (float) edits.getDouble("tone.exposure");

            // Positive exposure is damped
            if (rawExposure > 0) rawExposure *= .6;

            // Example: exposure 50 is damped to 30, giving gamma 0.7; exposure -50 gives gamma
            // 1.5, and 0 keeps gamma at 1.
            this.gpuImageGammaFilter.setGamma(-rawExposure / 100f + 1);
        }
    }

    private void processContrast(ReadableMap edits) {
        if (edits.hasKey("tone.contrast")) {
            float rawContrast = (float) edits.getDouble("tone.contrast");

            // Negative contrast is damped
            if (rawContrast < 0) rawContrast *= .5f;

            // Example: 40 gives contrast 1.4, while -40 is halved to -20 and gives 0.8.
            this.gpuImageContrastFilter.setContrast(rawContrast / 100f + 1);
        }
    }

    private void processHighlightsAndShadows(ReadableMap edits) {
        if (edits.hasKey("hs.highlights")) {
            float rawHighlights = (float) edits.getDouble("hs.highlights");
            // Highlights are inverted, so 20 gives 0.8 and 0 gives 1; shadows are not, so 30 gives
            // 0.3.
            this.gpuImageHighlightShadowFilter.setHighlights(-rawHighlights / 100f + 1);
        }
        if (edits.hasKey("hs.shadows")) {
            float rawShadows = (float) edits.getDouble("hs.shadows");
            this.gpuImageHighlightShadowFilter.setShadows(rawShadows / 100f);
        }
    }

    private void processHighlightAndShadowTint(ReadableMap edits) {
        if (edits.hasKey("highlights.h_colours") || edits.hasKey("highlights.h_colours_colour")) {
            // Intensity defaults to 50 when only a colour array is given; after the division
            // below, 50 becomes 0.5.
            float hColourIntensity = edits.hasKey("highlights.h_colours") ? (float) edits.getDouble("highlights.h_colours") : 50f;

            // An empty colour array turns the tint off
            if (edits.hasKey("highlights.h_colours_colour") && edits.getArray("highlights.h_colours_colour").size() == 0) {
                hColourIntensity = 0f;
            }

            hColourIntensity /= 100f;
            this.gpuImageHighlightShadowTintFilter.setHighlightTintIntensity(hColourIntensity);
        }

        // Only a four-element array sets the colour; a non-empty array of any other size leaves
        // the colour unchanged.
        if (edits.hasKey("highlights.h_colours_colour") && edits.getArray("highlights.h_colours_colour").size() == 4) {
            float[] hColours = new float[4];
            ReadableArray readableArray = edits.getArray("highlights.h_colours_colour");
            hColours[0] = (float) readableArray.getDouble(0);
            hColours[1] = (float) readableArray.getDouble(1);
            hColours[2] = (float) readableArray.getDouble(2);
            hColours[3] = (float) readableArray.getDouble(3);
            this.gpuImageHighlightShadowTintFilter.setHighlightTintColor(hColours);
        }

        if (edits.hasKey("shadows.s_colours") || edits.hasKey("shadows.s_colours_colour")) {
            float sColourIntensity = edits.hasKey("shadows.s_colours") ? (float) edits.getDouble("shadows.s_colours") : 50f;

            // An empty colour array turns the tint off
            if (edits.hasKey("shadows.s_colours_colour") && edits.getArray("shadows.s_colours_colour").size() == 0) {
                sColourIntensity = 0f;
            } else {
                // Shadow intensity is scaled by 0.006 rather than divided by 100, so 50 gives 0.3
                // and 100 gives 0.6.
                sColourIntensity *= 0.006;
            }

            this.gpuImageHighlightShadowTintFilter.setShadowTintIntensity(sColourIntensity);
        }

        if (edits.hasKey("shadows.s_colours_colour") && edits.getArray("shadows.s_colours_colour").size() == 4) {
            float[] sColours = new float[4];
            ReadableArray readableArray = edits.getArray("shadows.s_colours_colour");
            sColours[0] = (float) readableArray.getDouble(0);
            sColours[1] = (float) readableArray.getDouble(1);
            sColours[2] = (float) readableArray.getDouble(2);
            sColours[3] = (float) readableArray.getDouble(3);
            this.gpuImageHighlightShadowTintFilter.setShadowTintColor(sColours);
        }
    }

    private void processWhiteBalanceAndTint(ReadableMap edits) {
        if (edits.hasKey("colour.whitebalance")) {
            float whiteBalance = (float) edits.getDouble("colour.whitebalance");
            // Negative values move 20 per unit and positive ones 50 per unit around a 5000 base,
            // so -10 gives 4800 and 10 gives 5500.
            float multiplier = whiteBalance < 0 ? 20f : 50f;
            whiteBalance *= multiplier;
            whiteBalance += 5000f;
            this.gpuImageWhiteBalanceFilter.setTemperature(whiteBalance);
        }
        if (edits.hasKey("colour.tint")) {
            // Tint is scaled by 1.2 with no offset; for example, 10 gives 12.
            float tint = (float) edits.getDouble("colour.tint") * 1.2f;
            this.gpuImageWhiteBalanceFilter.setTint(tint);

        }
    }

    private void processSaturation(ReadableMap edits) {
        if (edits.hasKey("colour.saturation")) {
            // -100 gives saturation 0, 0 gives 1, and 50 gives 1.5.
            float rawSat = (float) edits.getDouble("colour.saturation") / 100f + 1f;
            this.gpuImageSaturationFilter.setSaturation(rawSat);
        }
    }

    private void processSharpness(ReadableMap edits) {
        if (edits.hasKey("enhance.sharpen")) {
            // For example, 50 gives sharpness 0.5.
            float rawSharpPercent = (float) edits.getDouble("enhance.sharpen") * .01f;
            this.gpuImageSharpenFilter.setSharpness(rawSharpPercent);
        }
    }

    private void processGrain(ReadableMap edits) {
        if (edits.hasKey("enhance.grain")) {
            double rawGrainPercent = edits.getDouble("enhance.grain") / 100;
            // The 0.08 power rises steeply near zero: grain 0 gives intensity 1, grain 50 gives
            // about 0.054 (0.5^0.08 is about 0.946), and grain 100 gives 0.
            double grainIntensity = Math.pow(rawGrainPercent, 0.08);
            this.gpuImageMultiplyBlendFilter.setIntensity(1f - (float) grainIntensity);
        }
    }

    /**
     * Reapplies only the keys present in edits to the chain built by the last setState, without
     * rebuilding it or reloading the image.
     */
    public void changeFilterValue(ReadableMap edits) {
        processSettings(edits);
    }

    /**
     * Null until setState has run at least once.
     */
    public GPUImageFilter getCurrentFilter() {
        return this.filterGroup;
    }
}
