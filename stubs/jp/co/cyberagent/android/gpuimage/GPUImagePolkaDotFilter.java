/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: dots.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePolkaDotFilter extends GPUImageFilter {
    public GPUImagePolkaDotFilter(float dotScaling, float fractionalWidthOfPixel, float aspectRatio) {
    }
}
