/*
 * Checks conversions and device-dependent sizes in the media code: GL pixel rows to Bitmap pixels,
 * Android format numbers to the FFmpeg constants the test pairs them with, the cached effect
 * matrices, and the video sizes GSConfig picks from screen width and total RAM. ram() fakes the
 * memory and clears GSConfig's cached mode, so each size check follows a ram() call.
 */
package com.velbeno.gifshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.bralalin.timecamera.MyApplication;
import com.bralalin.util.ColorUtils;
import com.velbeno.gifshow.effect.QEffect;
import com.velbeno.gifshow.media.MediaUtility;
import com.velbeno.gifshow.util.GSConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    @Test
    public void glPixelsBecomeBitmapPixels() {
        // glReadPixels: RGBA bytes, bottom row first; read as little-endian ints
        int[] gl = {0xFF332211, 0x80665544, 0xFFCCBBAA, 0x00FFEEDD};
        int[] pix = new int[4];
        // Rows swap and red and blue trade places while alpha stays. gl[0] 0xFF332211 holds bytes
        // 11 22 33 FF, that is R=11 G=22 B=33 A=FF, so it becomes 0xFF112233 and lands in pix[2],
        // the first slot of the other row. Alphas 0x80 and 0x00 pass through unchanged.
        ColorUtils.glColorToBitmapColor(gl, 2, 2, pix);
        assertArrayEquals(new int[]{0xFFAABBCC, 0x00DDEEFF, 0xFF112233, 0x80445566}, pix);
    }

    @Test
    public void formatMappings() {
        assertEquals(MediaUtility.PIX_FMT_NV21, MediaUtility.pixelFormatToFfmpeg(17));
        assertEquals(MediaUtility.PIX_FMT_YV12, MediaUtility.pixelFormatToFfmpeg(842094169));
        assertEquals(MediaUtility.PIX_FMT_RGB24, MediaUtility.pixelFormatToFfmpeg(3));
        assertEquals(MediaUtility.PIX_FMT_RGBA, MediaUtility.pixelFormatToFfmpeg(1));
        assertEquals(MediaUtility.PIX_FMT_RGB565, MediaUtility.pixelFormatToFfmpeg(4));
        // A value with no mapping gives -1, as the channel layout and sample format lookups below
        // do too.
        assertEquals(-1, MediaUtility.pixelFormatToFfmpeg(99));
        assertEquals(MediaUtility.AV_CH_LAYOUT_STEREO, MediaUtility.channelLayoutToFfmpeg(12));
        assertEquals(MediaUtility.AV_CH_LAYOUT_MONO, MediaUtility.channelLayoutToFfmpeg(16));
        assertEquals(-1, MediaUtility.channelLayoutToFfmpeg(1));
        assertEquals(MediaUtility.AV_SAMPLE_FMT_U8, MediaUtility.sampleFormatToFfmpeg(3));
        assertEquals(MediaUtility.AV_SAMPLE_FMT_S16, MediaUtility.sampleFormatToFfmpeg(2));
        assertEquals(-1, MediaUtility.sampleFormatToFfmpeg(4));

        float[] grey = QEffect.getColorMatrixByResourceName(7);
        assertEquals(0.587f, grey[1], 0f);
        assertEquals(20, grey.length);
        // The same array comes back on each call, so a caller that writes into it changes the
        // matrix every later caller gets.
        assertSame(grey, QEffect.getColorMatrixByResourceName(7));
        assertEquals(-7.62f, QEffect.getColorMatrixByResourceName(8)[4], 0f);
        // 9 has no matrix and gives null, not an empty array.
        assertNull(QEffect.getColorMatrixByResourceName(9));
    }

    static void ram(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        ActivityManager am = (ActivityManager) MyApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(info);
        // GSConfig keeps its decision in this static field; clearing it makes the next getter
        // decide again from the new memory figure.
        ReflectionHelpers.setStaticField(GSConfig.class, "sBigPictureMode", null);
    }

    @Test
    public void sizesFollowTheDevice() {
        RuntimeEnvironment.setQualifiers("w480dp-h854dp-mdpi");
        // 2048 << 20 bytes is 2 GiB; at mdpi a 480dp screen is 480 pixels wide, and the video
        // comes out 480 by 640.
        ram(2048L << 20);
        assertEquals(480, GSConfig.getVideoWidth());
        assertEquals(640, GSConfig.getVideoHeight());
        // With 512 MiB the size halves to 240 by 320, and the camera preview limit is 640.
        ram(512L << 20);
        assertEquals(240, GSConfig.getVideoWidth());
        assertEquals(320, GSConfig.getVideoHeight());
        assertEquals(640, GSConfig.getMaxCameraPreviewSizeForVideo());

        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");
        ram(2048L << 20);
        // The narrower 320dp screen keeps the width at 240 even with 2 GiB.
        assertEquals(240, GSConfig.getVideoWidth());
    }
}
