/*
 * Applies a GLSL fragment shader that pulls dark pixels toward a shadow colour and bright pixels
 * toward a highlight colour. Each setter stores its value in a field and sends it to its uniform.
 * onInit looks up the four uniform locations once the program is linked. onInitialized then
 * re-sends the stored values, so anything set before the GL program existed still reaches the
 * shader.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Tints the shadows and the highlights toward their own RGBA colours. Each intensity runs from 0,
 * no tint, to 1; dark pixels take the shadow tint and bright pixels the highlight tint, weighted by
 * luminance and by the colour's alpha.
 */
public class GPUImageHighlightShadowTintFilter extends GPUImageFilter {
    /**
     * Worked example: a pixel of luminance 0.2, with shadow intensity 0.5 and a shadow colour of
     * alpha 1, moves 0.5 × 1 × 0.8 = 0.4 of the way to the shadow colour. The highlight mix that
     * follows uses luminance 0.2 as its weight, and the pixel's own alpha passes through
     * unchanged.
     */
    public static final String HIGHLIGHT_SHADOW_TINT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float shadowTintIntensity;\n" +
            "uniform lowp float highlightTintIntensity;\n" +
            "uniform lowp vec4 shadowTintColor;\n" +
            "uniform lowp vec4 highlightTintColor;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump float luminance = dot(color.rgb, luminanceWeighting);\n" +
            "    lowp vec3 rgb = mix(color.rgb, shadowTintColor.rgb, shadowTintIntensity * shadowTintColor.a * (1.0 - luminance));\n" +
            "    rgb = mix(rgb, highlightTintColor.rgb, highlightTintIntensity * highlightTintColor.a * luminance);\n" +
            "    gl_FragColor = vec4(rgb, color.a);\n" +
            "}";

    private int shadowTintIntensityLocation;
    private float shadowTintIntensity;
    private int highlightTintIntensityLocation;
    private float highlightTintIntensity;
    private int shadowTintColorLocation;
    /**
     * The defaults are opaque black for shadows and opaque white for highlights; with both
     * intensities at their default of 0, the shader leaves every pixel unchanged.
     */
    private float[] shadowTintColor = {0f, 0f, 0f, 1f};
    private int highlightTintColorLocation;
    private float[] highlightTintColor = {1f, 1f, 1f, 1f};

    public GPUImageHighlightShadowTintFilter() {
        super(NO_FILTER_VERTEX_SHADER, HIGHLIGHT_SHADOW_TINT_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        // super.onInit links the program, so getProgram is only valid for the lookups after this
        // call.
        super.onInit();
        shadowTintIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "shadowTintIntensity");
        highlightTintIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "highlightTintIntensity");
        shadowTintColorLocation = GLES20.glGetUniformLocation(getProgram(), "shadowTintColor");
        highlightTintColorLocation = GLES20.glGetUniformLocation(getProgram(), "highlightTintColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setShadowTintIntensity(shadowTintIntensity);
        setHighlightTintIntensity(highlightTintIntensity);
        setShadowTintColor(shadowTintColor);
        setHighlightTintColor(highlightTintColor);
    }

    public void setShadowTintIntensity(float intensity) {
        shadowTintIntensity = intensity;
        setFloat(shadowTintIntensityLocation, intensity);
    }

    public void setHighlightTintIntensity(float intensity) {
        highlightTintIntensity = intensity;
        setFloat(highlightTintIntensityLocation, intensity);
    }

    public void setShadowTintColor(float[] color) {
        // The field keeps the caller's array itself, and onInitialized sends that array again. It
        // must hold four values: red, green, blue and alpha.
        shadowTintColor = color;
        setFloatVec4(shadowTintColorLocation, color);
    }

    public void setHighlightTintColor(float[] color) {
        highlightTintColor = color;
        setFloatVec4(highlightTintColorLocation, color);
    }
}
