/*
 * Renders each camera frame on the GLSurfaceView's thread and, while recording is switched on,
 * passes the same frame to the TextureMovieEncoder as one numbered segment. onSurfaceCreated makes
 * the external texture and the SurfaceTexture and sends the SurfaceTexture to the camera handler.
 * onDrawFrame then latches a frame, starts or stops a segment by comparing mRecordingEnabled with
 * mRecordingStarted, advances the pull effect, hands the frame to the encoder and draws it on
 * screen. The activity only sets flags and sizes, while GL objects are made and released on the GL
 * thread. notifyPausing calls GL, so it belongs on that thread too. FrameDrawer is also used by
 * the encoder, which builds its own in its own context.
 */
package com.bralalin.timecamera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.bralalin.util.GLToolbox;
import com.bralalin.util.PullEffectPool;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview with the pull effect on the GLSurfaceView's thread and drives the
 * TextureMovieEncoder: segment n (videoCount) is written to MyApplication.TMP_DIR/n.mp4, beside
 * the audio thread's audio<n>.mp4.
 */
class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "camera";
    /**
     * Bits per second given to the encoder for each segment, 4 Mbit/s.
     */
    private static final int VIDEO_BIT_RATE = 4000000;

    /**
     * Index of the next segment; it grows by one each time a segment is completed.
     */
    static int videoCount = 0;

    /**
     * Receives the SurfaceTexture once, and one time-update message for each recorded frame.
     */
    private final CameraCaptureActivity.CameraHandler mCameraHandler;
    private final TextureMovieEncoder mVideoEncoder;

    private FrameDrawer mFrameDrawer;
    private SurfaceTexture mSurfaceTexture;
    /**
     * -1 while no texture exists. notifyPausing resets it, so a later onSurfaceCreated makes a
     * fresh one.
     */
    private int mTextureId = -1;
    /**
     * Reused on every frame to take the SurfaceTexture's transform, so the draw does not allocate.
     */
    private final float[] mSTMatrix = new float[16];

    /**
     * Camera preview size as the camera gives it. The width stays 0 until setCameraPreviewSize is
     * called, and while it is 0 no segment can start.
     */
    private int mIncomingWidth;
    private int mIncomingHeight;
    private int mFilter = CameraCaptureActivity.FILTER_NONE;

    /**
     * mRecordingEnabled is what the UI asks for, and mRecordingStarted is whether this renderer
     * has an encoder segment open. Comparing the two on each frame is how segments start and stop
     * on the GL thread.
     */
    private boolean mRecordingEnabled;
    private boolean mRecordingStarted;

    /**
     * outputFile is the activity's single-file path; segments are named by videoCount instead, so
     * that the audio thread and the join in BaseShareActivity find them.
     */
    public CameraSurfaceRenderer(CameraCaptureActivity.CameraHandler cameraHandler,
                                 TextureMovieEncoder movieEncoder, File outputFile) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
    }

    /**
     * Releases what the GL thread made; with nothing made it calls no GL. A segment being recorded
     * is completed, since the context it shares goes away.
     */
    public void notifyPausing() {
        // The segment is completed first, so the next recording after resuming goes to a new file
        // number.
        stopSegment();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // mFrameDrawer is non-null exactly when onSurfaceCreated has run since the last pause,
        // which is also when mTextureId holds a real texture.
        if (mFrameDrawer != null) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mFrameDrawer.release();
            mFrameDrawer = null;
        }
        mTextureId = -1;
    }

    public void changeRecordingState(boolean isRecording) {
        Log.d(TAG, "changeRecordingState: " + isRecording);
        mRecordingEnabled = isRecording;
    }

    public void changeFilterMode(int filter) {
        mFilter = filter;
    }

    public void setCameraPreviewSize(int width, int height) {
        mIncomingWidth = width;
        mIncomingHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Runs each time the GL context is created, so the texture and the SurfaceTexture are
        // rebuilt every time.
        mFrameDrawer = new FrameDrawer();
        mTextureId = mFrameDrawer.createTexture();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // The SurfaceTexture travels as a handler message, so it is handled on the camera
        // handler's thread and not on the GL thread.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The viewport covers the whole surface, and FrameDrawer stretches the frame to fill it.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latches the newest camera frame into mTextureId. This must come before both the encoder
        // hand-off and the draw, so that both use the same frame.
        mSurfaceTexture.updateTexImage();
        // A segment starts only when recording is asked for, none is open here, the preview size
        // is known and the encoder's previous thread has ended; otherwise the start waits for a
        // later frame. eglGetCurrentContext is this thread's context, which the encoder shares so
        // it can read the texture. Example: a 1280x720 preview gives a 720x1280 film, written to
        // TMP_DIR/0.mp4 for the first segment.
        if (mRecordingEnabled && !mRecordingStarted && mIncomingWidth > 0 && !mVideoEncoder.isRecording()) {
            // portrait: the film is the preview's height by its width
            mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                    new File(MyApplication.TMP_DIR, videoCount + ".mp4"), mIncomingHeight,
                    mIncomingWidth, VIDEO_BIT_RATE, EGL14.eglGetCurrentContext()));
            mRecordingStarted = true;
        } else if (!mRecordingEnabled) {
            // Turning recording off closes the open segment. With no segment open this does
            // nothing.
            stopSegment();
        }
        // Advances the pull effect once for each displayed frame.
        PullEffectPool.getInstance().updateGradient();
        if (mRecordingStarted) {
            // The encoder reads the transform and timestamp from the SurfaceTexture itself, then
            // draws on its own thread.
            mVideoEncoder.frameAvailable(mSurfaceTexture, mTextureId, mFilter);
            mCameraHandler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.MSG_UPDATE_TIME);
        }
        // The transform is read after updateTexImage because it belongs to the frame just latched.
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        mFrameDrawer.draw(mTextureId, mSTMatrix, mFilter);
    }

    private void stopSegment() {
        if (mRecordingStarted) {
            mVideoEncoder.stopRecording();
            mRecordingStarted = false;
            // videoCount is static, so numbering continues across renderers. Example: after 0.mp4,
            // the next segment is 1.mp4.
            videoCount++;
        }
    }

    /**
     * Draws an external (camera) texture over the whole viewport with PullEffectPool's shaders.
     * The SurfaceTexture's transform, which carries the display orientation (90) that the camera
     * was given, is applied to the texture coordinates, so the portrait screen shows it upright.
     */
    static class FrameDrawer {
        /**
         * A full-screen quad drawn as a triangle strip: bottom-left, bottom-right, top-left,
         * top-right.
         */
        private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        /**
         * Texture coordinates before the SurfaceTexture transform, matching POSITIONS corner by
         * corner.
         */
        private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        /**
         * The weights 0.299, 0.587 and 0.114 repeat for each colour channel, and alpha passes
         * through unchanged. This matrix is used for FILTER_BLACK_WHITE; every other filter uses
         * IDENTITY.
         */
        private static final float[] GREY = {
                0.299f, 0.587f, 0.114f, 0, 0.299f, 0.587f, 0.114f, 0,
                0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 1};

        private final int mProgram;
        private final int mPositionHandle;
        private final int mTexCoordHandle;
        private final int mPullHandle;
        private final int mColorMatrixHandle;
        /**
         * Direct, native-order buffers, as glVertexAttribPointer reads them. mTexCoords is
         * rewritten in place on each draw.
         */
        private final FloatBuffer mPositions = floatBuffer(POSITIONS);
        private final FloatBuffer mTexCoords = floatBuffer(TEX_COORDS);
        /**
         * Scratch vectors for multiplyMV. mTexCoord's z stays 0 and its w is set to 1, so the 4x4
         * transform acts as a 2D affine one.
         */
        private final float[] mTexCoord = new float[4];
        private final float[] mTransformed = new float[4];

        FrameDrawer() {
            // Needs a current GL context; the preview and the encoder each build their own
            // FrameDrawer in their own context.
            mProgram = GLToolbox.createProgram(PullEffectPool.VERTEX_SHADER, PullEffectPool.FRAGMENT_SHADER);
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            mPullHandle = GLES20.glGetUniformLocation(mProgram, "pull");
            mColorMatrixHandle = GLES20.glGetUniformLocation(mProgram, "colorMatrix");
        }

        /**
         * Four bytes for each float.
         */
        private static FloatBuffer floatBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Rewinds the buffer so GL reads from the first value.
            buffer.put(values).position(0);
            return buffer;
        }

        int createTexture() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            // The external OES target is what a SurfaceTexture needs. The texture is still bound
            // when this returns.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLToolbox.checkGlError("createTexture");
            return textures[0];
        }

        void draw(int textureId, float[] stMatrix, int filter) {
            // Applies stMatrix on the CPU to each of the four corners, keeping only x and y of the
            // result.
            for (int i = 0; i < TEX_COORDS.length; i += 2) {
                mTexCoord[0] = TEX_COORDS[i];
                mTexCoord[1] = TEX_COORDS[i + 1];
                mTexCoord[3] = 1f;
                Matrix.multiplyMV(mTransformed, 0, stMatrix, 0, mTexCoord, 0);
                mTexCoords.put(i, mTransformed[0]).put(i + 1, mTransformed[1]);
            }
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // Uploads size() vec3 values taken from to3fvArrays as the pull uniform array.
            GLES20.glUniform3fv(mPullHandle, PullEffectPool.getInstance().size(),
                    FloatBuffer.wrap(PullEffectPool.getInstance().to3fvArrays()));
            // The transpose argument must be false in GLES 2.
            GLES20.glUniformMatrix4fv(mColorMatrixHandle, 1, false,
                    filter == CameraCaptureActivity.FILTER_BLACK_WHITE ? GREY : IDENTITY, 0);
            GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositions);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);
            // The four vertices of the strip make two triangles that cover the viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mPositionHandle);
            GLES20.glDisableVertexAttribArray(mTexCoordHandle);
            // Unbinds the texture and the program, so later GL code starts with neither bound.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glUseProgram(0);
            GLToolbox.checkGlError("draw");
        }

        void release() {
            // Deletes only the program. The texture belongs to the caller, who deletes it
            // separately.
            GLES20.glDeleteProgram(mProgram);
        }
    }
}
