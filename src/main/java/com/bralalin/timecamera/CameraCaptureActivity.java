/*
 * Records camera video in segments, with audio recorded beside each segment, and then hands the
 * segments to a share screen. Preview frames reach a GLSurfaceView renderer that draws only when
 * onFrameAvailable asks it to. The renderer lives on the GL thread, so the UI thread reaches it
 * only through queueEvent, and CameraHandler carries messages back to the UI thread. A separate
 * looper thread owns the MediaRecorder and starts or stops it on messages, so each audio file
 * follows a video segment. Pausing ends the current segment and resuming starts the next. Finish
 * waits for the encoder to stop, opens the share screen with the segment count and duration, and
 * then resets.
 */
package com.bralalin.timecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralalin.util.BitmapUtils;
import com.bralalin.util.LocaleUtils;
import com.peltanix.dialog.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraCaptureActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener, AdapterView.OnItemSelectedListener {
    private static final boolean VERBOSE = false;
    private static final String TAG = "camera";

    private GLSurfaceView mGLView;
    private CameraSurfaceRenderer mRenderer;
    private Camera mCamera;
    private CameraHandler mCameraHandler;
    /**
     * UI-thread copy of the recording state. It is read from the static encoder in onCreate, so a
     * recreated activity picks up a recording that is still running.
     */
    private boolean mRecordingEnabled;
    /**
     * Milliseconds recorded so far, summed across pauses by updateTime and set back to zero only
     * by reset.
     */
    long recordDuration = 0;
    /**
     * A value of 0 means no earlier tick, so the first tick after a reset or a pause adds nothing.
     */
    long lastUpdateTime = 0;

    private static final int DESIRED_CAMERA_WIDTH = 1280;
    private static final int DESIRED_CAMERA_HEIGHT = 720;

    static final int FILTER_NONE = 0;
    static final int FILTER_BLACK_WHITE = 1;
    static final int FILTER_BLUR = 2;
    static final int FILTER_SHARPEN = 3;
    static final int FILTER_EDGE_DETECT = 4;
    static final int FILTER_EMBOSS = 5;

    public static final long MAX_DURATION = 15000;
    /**
     * Used as the audio encoding bit rate in startAudioRecord.
     */
    public static final int BIT_RATE = 2880000;

    public static final String EXTRA_TIME = MyApplication.packageName + ".time";
    public static final String EXTRA_DATE = MyApplication.packageName + ".date";
    public static final String EXTRA_LOCATION = MyApplication.packageName + ".location";
    /**
     * Snapshot of info_layout taken after layout in setupCurrentTime; being static, it outlives
     * this instance.
     */
    public static Bitmap infoBitmap = null;

    public static final int REQUEST_CODE_CHOOSE_VIDEO = 101;
    public static final int REQUEST_CODE_ADD_TIME_AND_BIRTHDAY = 201;
    public static final int REQUEST_CODE_SHARE = 301;


    /**
     * Preview size actually chosen by openCamera, read later by runnables queued on the GL thread.
     */
    public static int mCameraPreviewWidth;
    public static int mCameraPreviewHeight;
    /**
     * Static, so the same encoder and its recording state are shared by every instance of this
     * activity.
     */
    public static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();

    LoadingDialog loadingDialog;
    TextView durationTextView;
    TextView dateTextView;
    TextView timeTextView;
    /**
     * Set when Finish is accepted and cleared by reset, so one tap leads to one share screen.
     */
    boolean isFinished = false;
    /**
     * Facing that openCamera looks for; switchCamera changes it.
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    RecordAudioThread recordAudioThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        File outputFile = new File(Environment.getExternalStorageDirectory() + "/jizha", "camera-test.mp4");
        mCameraHandler = new CameraHandler(this);
        mRecordingEnabled = sVideoEncoder.isRecording();
        mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        durationTextView = (TextView) findViewById(R.id.duration_tv);
        Log.d(TAG, "onCreate complete: " + this);
        // Runs the onPause steps and then the onResume steps around switchCamera. The camera must
        // be released first because openCamera throws while mCamera is still set.
        findViewById(R.id.switchCamera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseCamera();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.notifyPausing();
                    }
                });
                mGLView.onPause();
                updateControls();
                switchCamera();
                openCamera(DESIRED_CAMERA_WIDTH, DESIRED_CAMERA_HEIGHT);
                mGLView.onResume();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
                    }
                });
            }
        });
        timeTextView = (TextView) findViewById(R.id.time_tv);
        dateTextView = (TextView) findViewById(R.id.date_tv);

        Typeface.createFromAsset(getAssets(), "fonts/VCR_OSD_MONO.ttf");
        mGLView.setEGLContextClientVersion(2);
        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder, outputFile);
        mGLView.setRenderer(mRenderer);
        // Frames are drawn only when requestRender is called, which onFrameAvailable does for each
        // new camera frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The audio thread runs its own looper for the life of the activity; onDestroy ends it
        // with MSG_QUIT.
        recordAudioThread = new RecordAudioThread();
        recordAudioThread.start();

        setupCurrentTime();
    }

    /**
     * Shows the current date and time, snapshots the info panel, and names the output file from
     * the date text with spaces turned to underscores. For example, a date text "a b c" gives
     * "a_b_c_" followed by the current milliseconds and ".mp4".
     */
    void setupCurrentTime() {
        dateTextView.setText(LocaleUtils.getInstance().timestampToDate(System.currentTimeMillis()));
        timeTextView.setText(LocaleUtils.getInstance().timestampToTime(System.currentTimeMillis()));
        // Posted so the snapshot is taken after the views have been laid out with the new text.
        timeTextView.post(new Runnable() {
            @Override
            public void run() {
                infoBitmap = BitmapUtils.getViewCache(findViewById(R.id.info_layout));
            }
        });
        BaseShareActivity.OUTPUT_NAME = dateTextView.getText().toString().replace(' ', '_') + "_" + System.currentTimeMillis() + ".mp4";
    }

    public void onGalleryClick(View v) {
        Intent intent = new Intent(this, LoadLocalVideoActivity.class);
        startActivity(intent);
    }

    /**
     * Any flash mode other than torch switches to torch, and torch switches to off; nothing
     * happens without an open camera.
     */
    public void toggleFlashLight(View v) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            String mode = parameters.getFlashMode();
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Runs on MSG_UPDATE_TIME. Only the time between two ticks while recording is added, and the
     * first tick after lastUpdateTime is cleared adds nothing. For example, ticks at 10000 and
     * 10250 add 250 ms.
     */
    public void updateTime() {
        long current = System.currentTimeMillis();
        if (mRecordingEnabled && lastUpdateTime != 0) {
            recordDuration += current - lastUpdateTime;
        }
        lastUpdateTime = current;
        // Minutes and seconds. For example, 75000 ms shows "01:15".
        durationTextView.setText(String.format("%02d:%02d", recordDuration / 1000 / 60, recordDuration / 1000 % 60));
    }

    public void updateRecordIcon(int isRecording) {

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume -- acquiring camera");
        super.onResume();
        updateControls();

        // The camera is opened before the GL view resumes because handleSetSurfaceTexture, reached
        // through MSG_SET_SURFACE_TEXTURE, uses mCamera.
        openCamera(DESIRED_CAMERA_WIDTH, DESIRED_CAMERA_HEIGHT);
        mGLView.onResume();
        // Queued after onResume, so it runs on the GL thread with the size openCamera has just
        // stored.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
            }
        });
        if (mRecordingEnabled) {
            // the renderer starts the next video segment, so the next audio segment starts beside it
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_START_RECORD);
        }
        Log.d(TAG, "onResume complete: " + this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();
        // The camera is released before the renderer is told to pause, and mCamera becomes null so
        // onResume can open it again.
        releaseCamera();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.notifyPausing();
            }
        });
        mGLView.onPause();
        // Clearing the last tick keeps the paused time out of recordDuration.
        lastUpdateTime = 0;
        if (mRecordingEnabled) {
            // notifyPausing has ended the video segment, so the audio segment ends with it
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
        }
        Log.d(TAG, "onPause complete");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mCameraHandler.invalidateHandler();
        // Messages are handled in order, so the audio segment is stopped before the looper quits.
        recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
        recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_QUIT);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        Spinner spinner = (Spinner) parent;
        // The spinner position goes to the renderer unchanged as the filter mode, on the GL
        // thread, where the renderer's state is used.
        final int filterNum = spinner.getSelectedItemPosition();

        Log.d(TAG, "onItemSelected: " + filterNum);
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeFilterMode(filterNum);
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Takes the facing of the first camera whose facing differs from the current one. For example,
     * with camera 0 back, camera 1 front and back current, it becomes front. If no camera differs,
     * the facing stays as it is.
     */
    void switchCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != cameraFacing) {
                cameraFacing = info.facing;
                break;
            }
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button closes the activity.
     */
    void showNoCameraDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(R.string.no_camera_tips);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Opens the first camera with the wanted facing, falling back to Camera.open(), and shows the
     * no-camera dialog when both give nothing. It then sets continuous video focus where
     * supported, the preferred preview size, the recording hint and a 90-degree display rotation.
     */
    private void openCamera(int desiredWidth, int desiredHeight) {
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                mCamera = Camera.open(i);
                break;
            }
        }
        if (mCamera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            mCamera = Camera.open();    // opens first back-facing camera
        }
        if (mCamera == null) {
            Log.d(TAG, "no camera");
            showNoCameraDialog();
        } else {

            Camera.Parameters parms = mCamera.getParameters();

            if (parms.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }


            if (parms.getSupportedFlashModes() != null) {
                if (parms.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                }
            }
            Camera.Size size = CameraUtils.getPreferPreviewSize(desiredWidth, desiredHeight, parms.getSupportedPreviewSizes());
            parms.setPreviewSize(size.width, size.height);
            parms.setRecordingHint(true);

            // Give the camera a hint that we're recording video.
            mCamera.setParameters(parms);
            // Rotates the preview by 90 degrees for display.
            mCamera.setDisplayOrientation(90);

            int[] fpsRange = new int[2];
            // Read back from parms, so these equal the size chosen by getPreferPreviewSize above.
            Camera.Size mCameraPreviewSize = parms.getPreviewSize();
            parms.getPreviewFpsRange(fpsRange);
            mCameraPreviewWidth = mCameraPreviewSize.width;
            mCameraPreviewHeight = mCameraPreviewSize.height;
        }
    }

    /**
     * Does nothing when no camera is open. Clearing mCamera is what lets openCamera run again.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * isFinished blocks repeated taps until reset() clears it. With nothing recorded since the last
     * share screen there is nothing to join, so Finish does nothing.
     */
    public void onFinishRecordClick(View v) {
        // Nothing happens unless a recording is running or at least one segment has been recorded
        // since the last reset.
        if (!isFinished && (mRecordingEnabled || CameraSurfaceRenderer.videoCount > 0)) {
            isFinished = true;
            if (mRecordingEnabled) {
                // stopping the recording opens the share screen itself
                clickToggleRecording(null);
            } else {
                loadingDialog = LoadingDialog.createLoadingDialog(this);
                loadingDialog.show();
                new CheckRecordTask().execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Runs after the share screen is started. It clears the duration, the tick and the finish
     * flag, sets the segment count back to zero, and takes a fresh time and output name for the
     * next session.
     */
    void reset() {
        recordDuration = 0;
        lastUpdateTime = 0;
        isFinished = false;
        durationTextView.setText("");
        findViewById(R.id.duration_layout).setVisibility(View.GONE);
        CameraSurfaceRenderer.videoCount = 0;
        setupCurrentTime();
    }


    /**
     * Handles clicks on the record/stop button.  Controls appearance of UI elements
     * and starts/stops encoding.
     */
    public void clickToggleRecording(View unused) {
        // The flag flips on the UI thread. The queued runnable hands on the value of this tap, so
        // quick taps reach the GL thread in turn.
        mRecordingEnabled = !mRecordingEnabled;
        final boolean recordingEnabled = mRecordingEnabled;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // notify the renderer that we want to change the encoder's state
                mRenderer.changeRecordingState(recordingEnabled);
            }
        });
        // Updated right after the flag flips, so the button background matches the new state.
        updateControls();
        if (mRecordingEnabled) {
            // Each start opens a new audio file, named by the current segment count.
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_START_RECORD);
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record_pressed);
            findViewById(R.id.switchCamera_btn).setVisibility(View.GONE);
            findViewById(R.id.duration_layout).setVisibility(View.VISIBLE);
        } else {
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record);
            findViewById(R.id.switchCamera_btn).setVisibility(View.VISIBLE);
            // The loading dialog stays up until CheckRecordTask sees the encoder stop.
            loadingDialog = LoadingDialog.createLoadingDialog(this);
            loadingDialog.show();
            new CheckRecordTask().execute();
        }
    }

    /**
     * Updates the on-screen controls to reflect the current state of the app.
     */
    private void updateControls() {
        findViewById(R.id.toggleRecording_img)
                .setBackgroundResource(mRecordingEnabled ? R.drawable.start_record_pressed : R.drawable.start_record);
    }

    /**
     * Runs on the UI thread through CameraHandler. The frame listener is attached before the
     * preview starts, so no frame arrives unseen, and an IOException from setPreviewTexture is
     * rethrown unchecked.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        mCamera.startPreview();
    }

    @Override   // SurfaceTexture.OnFrameAvailableListener; runs on arbitrary thread
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // requestRender may be called from any thread, which matters because this callback is not
        // tied to the UI thread.
        mGLView.requestRender();
    }

    /**
     * Handles camera operation requests from other threads.
     * <p>
     * The object is created on the UI thread, and all handlers run there.  Messages are
     * sent from other threads, using sendMessage().
     */
    static class CameraHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;
        public static final int MSG_UPDATE_TIME = 1;
        public static final int MSG_UPDATE_RECORD_ICON = 2;

        /**
         * A weak reference, so queued messages do not keep a destroyed activity alive.
         */
        private WeakReference<CameraCaptureActivity> mWeakActivity;

        public CameraHandler(CameraCaptureActivity activity) {
            mWeakActivity = new WeakReference<CameraCaptureActivity>(activity);
        }

        public Activity getActivity() {
            return mWeakActivity.get();
        }


        /**
         * After this call, messages that are still pending are dropped in handleMessage with a
         * warning.
         */
        public void invalidateHandler() {
            mWeakActivity.clear();
        }

        @Override  // runs on UI thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            CameraCaptureActivity activity = mWeakActivity.get();
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }
            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_UPDATE_TIME:
                    activity.updateTime();
                    break;
                case MSG_UPDATE_RECORD_ICON:
                    // The message object must be an Integer; it is unboxed here.
                    activity.updateRecordIcon((int) inputMessage.obj);
                    break;
                default:
                    // Any other message code throws.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Disables the record button until the encoder reports that it has stopped, then enables it
     * again.
     */
    class ToggleRecordStateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.toggleRecording_img).setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (sVideoEncoder.isRecording()) ;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            findViewById(R.id.toggleRecording_img).setEnabled(true);
        }
    }


    /**
     * Waits off the UI thread until the encoder stops, then opens the share screen on the UI
     * thread.
     */
    class CheckRecordTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "start checking...");
            long time = System.currentTimeMillis();
            while (sVideoEncoder.isRecording()) ;
            Log.d(TAG, "cost:" + (System.currentTimeMillis() - time));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            // The share screen is picked by locale.
            Intent intent = new Intent(CameraCaptureActivity.this, LocaleUtils.getInstance().isChinese() ? ZHShareActivity.class : ShareActivity.class);
            // The count and duration are copied into the intent before reset sets them back to
            // zero, so this order must hold.
            intent.putExtra(BaseShareActivity.EXTRA_VIDEO_COUNT, CameraSurfaceRenderer.videoCount);
            intent.putExtra(BaseShareActivity.EXTRA_VIDEO_DURATION, recordDuration);
            startActivityForResult(intent, REQUEST_CODE_SHARE);
            reset();
        }
    }

    /**
     * Handles messages on RecordAudioThread's looper, so the MediaRecorder is created, started and
     * stopped only on that thread.
     */
    static class RecordAudioHandler extends Handler {
        public static final int MSG_START_RECORD = 1;
        public static final int MSG_STOP_RECORD = 2;
        public static final int MSG_QUIT = 3;

        /**
         * Non-null only while an audio segment is recording.
         */
        MediaRecorder audioRecorder;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORD:
                    startAudioRecord();
                    break;
                case MSG_STOP_RECORD:
                    stopAudioRecord();
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop, so RecordAudioThread.run returns and the thread finishes.
                    Looper.myLooper().quit();
                    break;
            }
        }

        /**
         * Uses a new MediaRecorder for each segment, writing to audio<videoCount>.mp4 in the temp
         * directory; a count of 2 gives audio2.mp4. MediaRecorder needs the source set before the
         * output format, and the format set before the encoder and prepare.
         */
        public void startAudioRecord() {
            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setOutputFile(MyApplication.TMP_DIR.getAbsolutePath() + "/audio" + CameraSurfaceRenderer.videoCount + ".mp4");
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioChannels(1);
            audioRecorder.setAudioEncodingBitRate(BIT_RATE);
            // Mono AAC sampled at 44100 Hz.
            audioRecorder.setAudioSamplingRate(44100);
            try {
                audioRecorder.prepare();
                audioRecorder.start();
                Log.d(TAG, "audio start time:" + System.currentTimeMillis());
            } catch (RuntimeException | IOException e) {
                // for example a busy microphone: this segment gets no audio
                e.printStackTrace();
                audioRecorder.release();
                audioRecorder = null;
            }
        }

        public void stopAudioRecord() {
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (RuntimeException e) {
                    // stopped before any audio arrived, so the file holds none
                    e.printStackTrace();
                }
                // Reset and released even when stop failed, then cleared, so a later stop does
                // nothing.
                audioRecorder.reset();
                audioRecorder.release();
                audioRecorder = null;
            }
        }
    }

    /**
     * Runs the audio looper. handler is created on this thread after Looper.prepare, so its
     * messages are handled here.
     */
    class RecordAudioThread extends Thread {
        public RecordAudioHandler handler;

        @Override
        public void run() {
            Looper.prepare();
            handler = new RecordAudioHandler();
            Looper.loop();
        }
    }
}
