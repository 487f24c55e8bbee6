/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: a chain of filters.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
    }
}
