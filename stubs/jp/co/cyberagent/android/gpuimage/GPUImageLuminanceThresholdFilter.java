/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: black and white by a luminance threshold.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLuminanceThresholdFilter extends GPUImageFilter {
    public GPUImageLuminanceThresholdFilter(float threshold) {
    }
}
