package com.bralalin.timecamera;

import static com.bralalin.timecamera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.bralalin.util.LocaleUtils;
import com.peltanix.dialog.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureActivityTest {
    CameraCaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.giveDevice();
        CameraSurfaceRenderer.videoCount = 0;
        activity = Robolectric.buildActivity(CameraCaptureActivity.class).setup().get();
        waitFor(() -> activity.recordAudioThread.handler != null && CameraCaptureActivity.infoBitmap != null);
    }

    @Test
    public void opensTheCameraAndShowsTheDate() {
        assertEquals(640, CameraCaptureActivity.mCameraPreviewWidth);
        assertEquals(480, CameraCaptureActivity.mCameraPreviewHeight);
        String date = LocaleUtils.getInstance().timestampToDate(System.currentTimeMillis());
        assertEquals(date, ((TextView) activity.findViewById(R.id.date_tv)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.time_tv)).getText().toString().matches("[AP]M \\d{1,2}:\\d\\d"));
        assertTrue(BaseShareActivity.OUTPUT_NAME.matches(date.replace(' ', '_') + "_\\d+\\.mp4"));
        assertTrue(CameraCaptureActivity.infoBitmap.getWidth() > 0);
    }

    @Test
    public void recordsThenFinishesToTheShareScreen() throws Exception {
        activity.clickToggleRecording(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.duration_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchCamera_btn).getVisibility());

        CameraSurfaceRenderer.videoCount = 2;
        activity.recordDuration = 3000;
        activity.onFinishRecordClick(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("video-count", -1));
        assertEquals(3000, share.getLongExtra("video-duration", -1));
        // one share screen, and no loading dialog left behind
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
        assertEquals(0, CameraSurfaceRenderer.videoCount);
        assertEquals(View.GONE, activity.findViewById(R.id.duration_layout).getVisibility());
        assertFalse(activity.isFinished);
    }

    @Test
    public void switchesCameraAndTorch() {
        activity.findViewById(R.id.switchCamera_btn).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.cameraFacing);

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
        assertEquals("01:15", ((TextView) activity.findViewById(R.id.duration_tv)).getText().toString());

        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size exact = CameraUtils.getPreferPreviewSize(320, 240, sizes);
        assertEquals(320, exact.width);
        Camera.Size nearest = CameraUtils.getPreferPreviewSize(600, 400, sizes);
        assertEquals(640, nearest.width);
        assertNotNull(CameraUtils.getPreferPreviewSize(1, 1, sizes));
        assertEquals(240, CameraUtils.getPreferPreviewSize(1, 1, sizes).height);
    }
}
