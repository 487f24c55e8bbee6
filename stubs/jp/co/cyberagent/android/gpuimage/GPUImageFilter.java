/*
 * Plain stand-in for the GPUImage GL renderer, which is not served in this form and renders with
 * OpenGL: nothing is compiled or drawn.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    public GPUImageFilter() {
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    public void onInit() {
    }

    /** No program is made, so this is 0. */
    public int getProgram() {
        return 0;
    }

    /** Nothing is drawn, so the task never runs. */
    protected void runOnDraw(Runnable runnable) {
    }
}
