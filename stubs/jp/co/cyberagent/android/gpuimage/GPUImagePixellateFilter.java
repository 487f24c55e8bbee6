/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: pixels of the given size.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePixellateFilter extends GPUImageFilter {
    public GPUImagePixellateFilter(float pixel, float aspectRatio) {
    }
}
