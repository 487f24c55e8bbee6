/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: the off-screen buffer hands back the renderer's image at its size, unfiltered.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class PixelBuffer {
    private final int width;
    private final int height;
    private GPUImageRenderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
        this.renderer = renderer;
    }

    public Bitmap getBitmap() {
        return Bitmap.createScaledBitmap(renderer.getImage(), width, height, true);
    }

    /** Releases the buffer; here there is no GL context, so only the renderer is let go. */
    public void destroy() {
        renderer = null;
    }
}
