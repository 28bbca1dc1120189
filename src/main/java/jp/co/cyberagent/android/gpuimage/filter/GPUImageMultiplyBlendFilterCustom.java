package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Multiplies the photo by a second image, such as a grain texture. The intensity is the share of
 * the original photo that is kept: 1 leaves the photo unchanged and 0 gives the full blend.
 */
public class GPUImageMultiplyBlendFilterCustom extends GPUImageTwoInputFilter {
    /**
     * With an opaque overlay, blended is base * overlay. Example: base 0.8, overlay 0.5 and
     * intensity 0.25 give 0.4 * 0.75 + 0.8 * 0.25 = 0.5. The photo's alpha is kept.
     */
    public static final String MULTIPLY_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    lowp vec4 blended = base * overlay + base * (1.0 - overlay.a) + overlay * (1.0 - base.a);\n" +
            "    gl_FragColor = vec4(mix(blended.rgb, base.rgb, intensity), base.a);\n" +
            "}";

    private int intensityLocation;
    /**
     * Starts at 1 so the blend has no effect until setIntensity lowers it.
     */
    private float intensity = 1f;

    public GPUImageMultiplyBlendFilterCustom() {
        super(MULTIPLY_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(intensity);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }
}
