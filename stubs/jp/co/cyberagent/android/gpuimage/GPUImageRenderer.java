/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: it keeps the image it is given; no filter is applied.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    private Bitmap image;

    public GPUImageRenderer(GPUImageFilter filter) {
    }

    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        // recycle is ignored; the library recycles the bitmap once uploaded.
        image = bitmap;
    }

    Bitmap getImage() {
        return image;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }
}
