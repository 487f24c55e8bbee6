/*
 * Robolectric tests of the launch activity. The first checks that the application's static values
 * are set before any activity exists, then that MainActivity loads ffmpeg, starts the camera
 * screen and finishes. The second drives the nested CombineMp4Task directly on segment files made
 * by the machine's ffmpeg, and checks the output with ffprobe.
 */
package com.bralalin.timecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFillsTheAppValuesLoadsFFmpegAndOpensTheCamera() {
        // These asserts run before any activity is built, so the values must already be set when
        // the application is created.
        assertTrue(MyApplication.screenWidth > 0 && MyApplication.screenHeight > 0);
        assertTrue(MyApplication.screenDensity > 0 && MyApplication.scaledScreenDensity > 0);
        assertEquals("1.0.0", MyApplication.appVersion);
        assertEquals("_360", MyApplication.channel);
        assertEquals(Build.MANUFACTURER + ":" + Build.MODEL, MyApplication.platform);
        // Round-trips through UUID.fromString, so it passes only if getUUID returns a UUID in
        // canonical lowercase form.
        assertEquals(MyApplication.getUUID(), UUID.fromString(MyApplication.getUUID()).toString());
        assertTrue(MyApplication.TMP_DIR.isDirectory());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onSuccess and onFinish each log it: the machine's ffmpeg was loaded
        assertEquals(2, ShadowLog.getLogsForTag(MainActivity.TAG).stream().filter(l -> l.msg.equals("load success")).count());
        assertEquals(CameraCaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void muxingKeepsTheSegmentAndCombiningSkipsAMissingOne() throws Exception {
        AppStart.giveDevice();
        File root = new File(Environment.getExternalStorageDirectory(), "jizha");
        TestUtil.makeSegment(new File(root, "0.mp4"), new File(root, "audio0.mp4"), 2);
        // CombineMp4Task is an inner class, so it needs an enclosing MainActivity; get() without
        // setup() leaves that activity uncreated, so its onCreate does not run here.
        MainActivity.CombineMp4Task task = Robolectric.buildActivity(MainActivity.class).get().new CombineMp4Task();
        task.muxVideoAndAudio(0);
        List<String> muxed = TestUtil.probe(new File(root, "0.mp4"));
        assertTrue(muxed.toString(), muxed.contains("video") && muxed.contains("audio"));

        // 1.mp4 and audio1.mp4 were never recorded
        task.doInBackground(0);
        List<String> combined = TestUtil.probe(new File(root, "combine-output.mp4"));
        assertTrue(combined.contains("video") && combined.contains("audio"));
        // The duration is the last probe entry; only segment 0 exists, at two seconds, so about
        // 2.0 s within 0.2 shows the missing pair added nothing.
        assertEquals(2.0, Double.parseDouble(combined.get(combined.size() - 1)), 0.2);
    }
}
