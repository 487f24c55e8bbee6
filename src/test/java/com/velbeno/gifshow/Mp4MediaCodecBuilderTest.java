/*
 * Runs Mp4MediaCodecBuilder against Robolectric's fake H.264 encoder and a fake AAC audio track.
 * It checks that a finished file holds the frames and the audio, and that cancelling before finish
 * leaves no file.
 */
package com.velbeno.gifshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.bralalin.timecamera.MyApplication;
import com.velbeno.gifshow.media.builder.Mp4MediaCodecBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Mp4MediaCodecBuilderTest {

    @Test
    public void encodesFramesWithTheAudioTrack() throws Exception {
        // the device's H.264 encoder: each YUV frame in, the same bytes out
        int frameSize = 64 * 48 * 3 / 2;
        // A 4:2:0 YUV frame of 64 by 48 is 64*48*3/2 = 4608 bytes, used for both the input and
        // output buffer sizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        File audio = new File(MyApplication.TMP_DIR, "audio.m4a");
        byte[] samples = new byte[3000];
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), samples);
        File film = new File(MyApplication.TMP_DIR, "film.mp4");
        Mp4MediaCodecBuilder builder = new Mp4MediaCodecBuilder(film, audio.getPath(), "comment", 64, 48, 50);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 5; i++) {
            builder.addVideo(frame);
        }
        builder.finish();
        long length = film.length();
        // Five copied frames plus the 3000 audio bytes: 5 * 4608 + 3000 = 26040 bytes in the file.
        assertEquals(5 * frameSize + samples.length, length);
        // Cancelling after finish must leave the finished file as it was.
        builder.cancel();
        assertEquals(length, film.length());

        File cancelled = new File(MyApplication.TMP_DIR, "cancelled.mp4");
        // No audio path is given here, and cancelling before finish must delete the output.
        Mp4MediaCodecBuilder other = new Mp4MediaCodecBuilder(cancelled, null, "comment", 64, 48, 50);
        other.addVideo(frame);
        other.cancel();
        assertFalse(cancelled.exists());
    }
}
