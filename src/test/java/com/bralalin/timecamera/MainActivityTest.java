package com.bralalin.timecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFillsTheAppValuesLoadsFFmpegAndOpensTheCamera() {
        assertTrue(MyApplication.screenWidth > 0 && MyApplication.screenHeight > 0);
        assertTrue(MyApplication.screenDensity > 0 && MyApplication.scaledScreenDensity > 0);
        assertEquals("1.0.0", MyApplication.appVersion);
        assertEquals("_360", MyApplication.channel);
        assertEquals(Build.MANUFACTURER + ":" + Build.MODEL, MyApplication.platform);
        assertEquals(MyApplication.getUUID(), UUID.fromString(MyApplication.getUUID()).toString());
        assertTrue(MyApplication.TMP_DIR.isDirectory());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onSuccess and onFinish each log it: the machine's ffmpeg was loaded
        assertEquals(2, ShadowLog.getLogsForTag(MainActivity.TAG).stream().filter(l -> l.msg.equals("load success")).count());
        assertEquals(CameraCaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
