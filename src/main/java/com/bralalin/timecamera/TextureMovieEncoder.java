/*
 * Records one segment for each encoder thread. startRecording starts a thread with its own Looper,
 * blocks until that thread's Handler exists, then posts the start message. On the encoder thread,
 * handleStartRecording builds the MediaCodec, its input Surface, a MediaMuxer and an EGL context
 * shared with the caller's. Each frame message then redraws the camera texture with FrameDrawer
 * plus the info stamp, sets its timestamp and swaps it into the codec. The stop message drains the
 * codec, closes the file, tears down EGL and quits the Looper, after which run clears the flags so
 * a new segment can start. mReadyFence guards mReady, mRunning and mHandler, which the GL thread
 * reads.
 */
package com.bralalin.timecamera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.bralalin.util.GLBitmapPainter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records one segment at a time on its own thread: each camera frame is drawn, as the preview
 * draws it and with CameraCaptureActivity.infoBitmap stamped over it, into the input Surface of an
 * H.264 MediaCodec whose output MediaMuxer writes to an MP4 file. The drawing happens in an EGL
 * context shared with the preview's, so the camera texture can be read there.
 */
public class TextureMovieEncoder implements Runnable, Handler.Callback {
    private static final String TAG = "camera";
    private static final String MIME_TYPE = "video/avc";
    /**
     * The nominal rate given to the codec. The frame times in the file come from the
     * SurfaceTexture timestamps.
     */
    private static final int FRAME_RATE = 30;
    /**
     * One key frame every second.
     */
    private static final int IFRAME_INTERVAL = 1;
    /**
     * Asks eglChooseConfig for a config whose surfaces can be used on a codec's input Surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Message codes for the encoder thread's Handler.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;

    /**
     * What one segment is recorded with.
     */
    static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final EGLContext sharedContext;

        EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedContext) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.sharedContext = sharedContext;
        }
    }

    /**
     * Lock and wait/notify object for the start handshake. It also guards mReady, mRunning and
     * mHandler.
     */
    private final Object mReadyFence = new Object();
    /**
     * mReady means the thread's Handler exists and accepts messages. mRunning means a thread has
     * been started and has not yet left its loop.
     */
    private boolean mReady;
    private boolean mRunning;
    private Handler mHandler;
    /**
     * Written on the GL thread and read on the encoder thread, hence volatile. Each frame message
     * uses whatever values are current when it is handled.
     */
    private volatile int mTextureId;
    private volatile int mFilter;

    // used on the encoder thread only
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaMuxer mMuxer;
    /**
     * -1 until the codec reports its output format and the muxer gets a track.
     */
    private int mTrackIndex;
    /**
     * The muxer is started only once its track is added, and is stopped only if it was started.
     */
    private boolean mMuxerStarted;
    private Surface mInputSurface;
    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLSurface mEGLSurface;
    /**
     * A separate FrameDrawer, built in the encoder's own context.
     */
    private CameraSurfaceRenderer.FrameDrawer mFrameDrawer;
    private GLBitmapPainter mInfoPainter;
    private int mWidth;
    private int mHeight;

    /**
     * Starts the encoder thread and the segment that config describes; called on the GL thread,
     * whose context is config.sharedContext.
     */
    public void startRecording(EncoderConfig config) {
        // A second call while a thread is running is only logged and ignored.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "encoder already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            // Waits for run() to create the Handler. The loop also covers spurious wakeups, and an
            // interrupt simply waits again.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // keep waiting for the thread's handler
                }
            }
        }
        // The codec is set up on the encoder thread, not on the caller's.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * Drains the encoder, completes the file and ends the thread.
     */
    public void stopRecording() {
        // Before the thread is ready, or after it has ended, there is nothing to stop and the call
        // does nothing.
        synchronized (mReadyFence) {
            if (mReady) {
                mHandler.sendEmptyMessage(MSG_STOP_RECORDING);
            }
        }
    }

    /**
     * True from the start of a segment until its file is complete.
     */
    public boolean isRecording() {
        // Stays true until run leaves its Looper, so the renderer does not start the next segment
        // while the previous file is still being finished.
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * Hands the frame that was just latched into textureId to the encoder thread, with the
     * SurfaceTexture's transform and timestamp.
     */
    public void frameAvailable(SurfaceTexture st, int textureId, int filter) {
        // A fresh array for each frame, because it travels inside the message.
        float[] transform = new float[16];
        st.getTransformMatrix(transform);
        long timestamp = st.getTimestamp();
        // A frame with a zero timestamp is skipped, since the timestamp becomes the frame's time
        // in the file.
        if (timestamp == 0) {
            return;
        }
        mTextureId = textureId;
        mFilter = filter;
        synchronized (mReadyFence) {
            if (mReady) {
                // The 64-bit nanosecond timestamp is split into arg1 (the high 32 bits) and arg2
                // (the low 32 bits). Example: 5,000,000,000 ns is 0x12A05F200, which gives arg1 =
                // 1 and arg2 = 0x2A05F200.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                        (int) (timestamp >> 32), (int) timestamp, transform));
            }
        }
    }

    @Override
    public void run() {
        // The encoder thread gets its own Looper, so the Handler delivers messages here in the
        // order they were sent.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new Handler(this);
            mReady = true;
            // Wakes the startRecording call that is waiting.
            mReadyFence.notify();
        }
        // Returns once handleMessage quits the Looper after a stop.
        Looper.loop();
        // Clearing the flags makes isRecording return false and lets a later startRecording begin
        // a new thread.
        synchronized (mReadyFence) {
            mReady = false;
            mRunning = false;
            mHandler = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_RECORDING:
                handleStartRecording((EncoderConfig) msg.obj);
                break;
            case MSG_FRAME_AVAILABLE:
                // Masking arg2 with 0xffffffffL prevents sign extension. Without it, a low half
                // such as 0x90000000, negative as an int, would overwrite the high 32 bits.
                handleFrameAvailable((float[]) msg.obj, ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL));
                break;
            case MSG_STOP_RECORDING:
                handleStopRecording();
                // Quitting here ends the thread; messages still queued are not handled.
                Looper.myLooper().quit();
                break;
        }
        return true;
    }

    private void handleStartRecording(EncoderConfig config) {
        mWidth = config.width;
        mHeight = config.height;
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Surface input: frames arrive through createInputSurface, not through byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface has to be called between configure and start.
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();
            mMuxer = new MediaMuxer(config.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // An IOException from creating the codec or the muxer is rethrown unchecked on the
            // encoder thread.
            throw new RuntimeException(e);
        }
        mTrackIndex = -1;
        mMuxerStarted = false;
        // EGL is set up after the input Surface exists, because the window surface is made on that
        // Surface.
        prepareEgl(config.sharedContext);

        // Made after prepareEgl, because building the program needs a current context.
        mFrameDrawer = new CameraSurfaceRenderer.FrameDrawer();
        Bitmap info = CameraCaptureActivity.infoBitmap;
        mInfoPainter = null;
        if (info != null) {
            // the stamp keeps its share of the screen's width, at the bottom right of the film
            float scale = (float) mWidth / MyApplication.screenWidth;
            int right = mWidth - mWidth / 20;
            int bottom = mHeight - mWidth / 20;
            mInfoPainter = new GLBitmapPainter();
            mInfoPainter.updateViewSize(mWidth, mHeight);
            mInfoPainter.setImageBitmap(info, new Rect(right - (int) (info.getWidth() * scale),
                    bottom - (int) (info.getHeight() * scale), right, bottom));
        }
    }

    private void prepareEgl(EGLContext sharedContext) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Asks for RGBA with 8 bits per channel, GLES 2 and the recordable flag.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("no recordable EGL config");
        }
        // Sharing the renderer's context lets this context use the camera texture by the same
        // name.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A window surface on the codec's input Surface, so each buffer swap submits one frame to
        // the encoder.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mInputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (mEGLContext == EGL14.EGL_NO_CONTEXT || mEGLSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("EGL setup failed: " + EGL14.eglGetError());
        }
    }

    private void handleFrameAvailable(float[] transform, long timestampNanos) {
        // Moves any output already produced into the muxer before the new frame. When there is no
        // output, it returns after one wait of up to 10 ms.
        drainEncoder(false);
        // The viewport must match the film size, since this context's surface is not the screen.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFrameDrawer.draw(mTextureId, transform, mFilter);
        if (mInfoPainter != null) {
            mInfoPainter.draw();
        }
        // Stamps the frame with the camera timestamp, which the codec and muxer carry as its time
        // in the file.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timestampNanos);
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    private void handleStopRecording() {
        // Draining with end-of-stream comes first, so every frame reaches the muxer before the
        // codec and muxer are stopped.
        drainEncoder(true);
        mEncoder.stop();
        mEncoder.release();
        // A muxer that never received an output format was never started, so it is not stopped.
        if (mMuxerStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
        if (mInfoPainter != null) {
            mInfoPainter.tearDown();
        }
        mFrameDrawer.release();
        // The context is released from this thread before the surface and the context are
        // destroyed.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglReleaseThread();
        mInputSurface.release();
    }

    /**
     * Moves what the encoder has produced into the muxer; at the end of the stream it waits until
     * the encoder has flushed everything.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            // Waits up to 10,000 µs (10 ms) for an output buffer.
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // While recording, no output means return. At the end of the stream it keeps
                // polling until the end flag arrives.
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only after its track is added, and no sample is written
                // before that.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                // The buffer is taken by index from getOutputBuffers.
                ByteBuffer data = mEncoder.getOutputBuffers()[index];
                // Codec config data is not written as a sample; the muxer gets it through the
                // output format added above.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                // Samples that arrive before the muxer has started are dropped.
                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                // The end flag ends the drain. It arrives only after signalEndOfInputStream.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
