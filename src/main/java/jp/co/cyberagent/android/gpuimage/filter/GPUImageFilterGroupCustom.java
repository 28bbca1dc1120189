package jp.co.cyberagent.android.gpuimage.filter;

/**
 * The filter group that the app's filter chain is built in.
 */
public class GPUImageFilterGroupCustom extends GPUImageFilterGroup {
}
