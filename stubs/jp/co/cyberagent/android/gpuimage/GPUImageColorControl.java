/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: saturation, contrast and brightness.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorControl extends GPUImageFilter {
    public GPUImageColorControl(float saturation, float contrast, float brightness) {
    }
}
