/*
 * Runs the camera capture screen on the simulated device from AppStart. setUp resets the static
 * segment counter and waits until the background audio thread has a handler and the info bitmap
 * exists. The tests cover the default preview size and labels, recording through to the share
 * screen, finishing with nothing recorded, pause and resume of audio segments, recorder failures,
 * camera switching with the torch, and the duration and preview-size rules. audioRecording checks
 * that the current audio segment is recording to a given file.
 */
package com.bralalin.timecamera;

import static com.bralalin.timecamera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralalin.util.LocaleUtils;
import com.peltanix.dialog.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureActivityTest {
    ActivityController<CameraCaptureActivity> controller;
    CameraCaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.giveDevice();
        // videoCount is static, so a value left over from another test would otherwise carry into
        // this one.
        CameraSurfaceRenderer.videoCount = 0;
        controller = Robolectric.buildActivity(CameraCaptureActivity.class).setup();
        activity = controller.get();
        // Both values are filled in asynchronously, so the tests wait for them before driving the
        // screen.
        waitFor(() -> activity.recordAudioThread.handler != null && CameraCaptureActivity.infoBitmap != null);
    }

    @Test
    public void opensTheCameraAndShowsTheDate() {
        assertEquals(640, CameraCaptureActivity.mCameraPreviewWidth);
        assertEquals(480, CameraCaptureActivity.mCameraPreviewHeight);
        String date = LocaleUtils.getInstance().timestampToDate(System.currentTimeMillis());
        assertEquals(date, ((TextView) activity.findViewById(R.id.date_tv)).getText().toString());
        // The time label is an AM/PM marker followed by hour:minutes, for example "PM 3:07".
        assertTrue(((TextView) activity.findViewById(R.id.time_tv)).getText().toString().matches("[AP]M \\d{1,2}:\\d\\d"));
        // The output name is the date label with spaces turned into underscores, followed by an
        // underscore, digits and .mp4.
        assertTrue(BaseShareActivity.OUTPUT_NAME.matches(date.replace(' ', '_') + "_\\d+\\.mp4"));
        assertTrue(CameraCaptureActivity.infoBitmap.getWidth() > 0);
    }

    @Test
    public void recordsThenFinishesToTheShareScreen() throws Exception {
        activity.clickToggleRecording(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.duration_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchCamera_btn).getVisibility());

        // Stands in for two recorded segments lasting 3 s in total, which the share intent must
        // carry on.
        CameraSurfaceRenderer.videoCount = 2;
        activity.recordDuration = 3000;
        activity.onFinishRecordClick(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        // The share screen is started from background work, so the test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("video-count", -1));
        assertEquals(3000, share.getLongExtra("video-duration", -1));
        // one share screen, and no loading dialog left behind
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
        // Finishing resets the segment counter and hides the duration bar, ready for a fresh
        // recording.
        assertEquals(0, CameraSurfaceRenderer.videoCount);
        assertEquals(View.GONE, activity.findViewById(R.id.duration_layout).getVisibility());
        // The capture screen stays open, so it is still there after returning from the share
        // screen.
        assertFalse(activity.isFinished);
    }

    @Test
    public void finishWithNothingRecordedStaysThenRecordAndFinishStillWork() throws Exception {
        activity.onFinishRecordClick(null);
        // Idling runs any posted work, so the null checks below are not passing only because that
        // work is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.clickToggleRecording(null);
        // A first segment writes audio0.mp4; the number follows the segment index.
        waitFor(() -> audioRecording("/audio0.mp4"));
        activity.onFinishRecordClick(null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void pausingWhileRecordingEndsTheAudioSegmentAndResumingStartsTheNext() throws Exception {
        activity.clickToggleRecording(null);
        waitFor(() -> audioRecording("/audio0.mp4"));
        // The shadow is taken before the pause, because the handler clears its recorder reference
        // once the recorder is released.
        ShadowMediaRecorder first = shadowOf(activity.recordAudioThread.handler.audioRecorder);
        activity.updateTime();
        long recorded = activity.recordDuration;
        activity.lastUpdateTime -= 15000; // the last tick before the pause stands 15 s back
        controller.pause();
        // The pause releases the recorder on the audio thread, so the test waits for the reference
        // to clear.
        waitFor(() -> activity.recordAudioThread.handler.audioRecorder == null);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        // on a device the pause ends video segment 0 (notifyPausing), and the renderer records 1 next
        CameraSurfaceRenderer.videoCount = 1;
        controller.resume();
        waitFor(() -> audioRecording("/audio1.mp4"));
        // the first tick after the resume adds nothing for the 15 s spent paused
        activity.updateTime();
        // With 15 s moved back before the pause, an unchanged total shows the resume reset the
        // tick base.
        assertEquals(recorded, activity.recordDuration);
    }

    /** A device's recorder: start fails while the microphone is busy, and stop fails when no audio arrived. */
    @Implements(MediaRecorder.class)
    public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static and shared by every recorder; each test that sets it resets it itself, as the
         * test below does.
         */
        static boolean micBusy;

        @Implementation
        protected void start() {
            if (micBusy) {
                throw new RuntimeException("start failed.");
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            // Always throws, so every stop in these tests goes through the activity's failure
            // path.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowDeviceRecorder.class)
    public void aBusyMicrophoneOrAnImmediateStopLeavesTheAudioThreadRecording() throws Exception {
        ShadowDeviceRecorder.micBusy = true;
        activity.clickToggleRecording(null);
        // Both toggles meet a start that throws; the assertion below shows the next good start
        // still writes segment audio0.mp4.
        activity.clickToggleRecording(null);
        ShadowDeviceRecorder.micBusy = false;
        activity.clickToggleRecording(null);
        waitFor(() -> audioRecording("/audio0.mp4"));
        MediaRecorder recorder = activity.recordAudioThread.handler.audioRecorder;
        // The stop throws, yet the recorder must end up released and the audio thread alive.
        activity.clickToggleRecording(null);
        waitFor(() -> activity.recordAudioThread.handler.audioRecorder == null);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(activity.recordAudioThread.isAlive());
    }

    @Test
    public void switchesCameraAndTorch() {
        activity.findViewById(R.id.switchCamera_btn).performClick();
        // One click moves from the default back camera to the front one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.cameraFacing);

        // The camera is a private field, so it is read by reflection to check the flash mode it
        // was given.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        activity.toggleFlashLight(null);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.toggleFlashLight(null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void durationAndPreviewSizeRules() {
        activity.recordDuration = 75000;
        activity.updateTime();
        // 75000 ms is 75 s, which shows as 1 minute 15 seconds: "01:15".
        assertEquals("01:15", ((TextView) activity.findViewById(R.id.duration_tv)).getText().toString());

        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        // An exact match in the supported list is returned as it is.
        Camera.Size exact = CameraUtils.getPreferPreviewSize(320, 240, sizes);
        assertEquals(320, exact.width);
        // Without an exact match the closest size wins; here 600x400 picks the 640-wide size.
        Camera.Size nearest = CameraUtils.getPreferPreviewSize(600, 400, sizes);
        assertEquals(640, nearest.width);
        assertNotNull(CameraUtils.getPreferPreviewSize(1, 1, sizes));
        // A request below every size still gets a result, the one of height 240 in this list.
        assertEquals(240, CameraUtils.getPreferPreviewSize(1, 1, sizes).height);
    }

    private boolean audioRecording(String name) {
        MediaRecorder recorder = activity.recordAudioThread.handler.audioRecorder;
        return recorder != null && shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING
                && shadowOf(recorder).getOutputPath().endsWith(name);
    }
}
