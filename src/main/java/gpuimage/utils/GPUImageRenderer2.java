/*
 * Subclasses GPUImageRenderer with the given filter and hands each preview frame and draw call to
 * the parent first, then reads the camera's preview size.
 */
package gpuimage.utils;

import android.hardware.Camera;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public class GPUImageRenderer2 extends GPUImageRenderer{
    public GPUImageRenderer2(GPUImageFilter filter) {
        super(filter);
    }


    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        super.onPreviewFrame(data, camera);
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
    }
}
