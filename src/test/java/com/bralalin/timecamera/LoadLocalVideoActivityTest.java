/*
 * Tests the import of a local video with a real file that ffmpeg generates on the host, so ffmpeg
 * must be installed. The metadata retriever is shadowed, so the duration and frames the activity
 * reads are registered by hand from that file. picked builds the activity, checks its content
 * request and answers it; touch sends a touch at a given x across the middle of a view. The main
 * test checks the thumbnail strip, a drag of the crop window and the trimmed video and audio
 * written as segment 0.
 */
package com.bralalin.timecamera;

import static com.bralalin.timecamera.TestUtil.probe;
import static com.bralalin.timecamera.TestUtil.run;
import static com.bralalin.timecamera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bralalin.view.LinedVideoFrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadLocalVideoActivityTest {

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch is placed halfway down the view, so only the x position matters.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    LoadLocalVideoActivity picked(Intent result) {
        LoadLocalVideoActivity activity = Robolectric.buildActivity(LoadLocalVideoActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("video/*", request.getType());
        // A null result stands for a cancelled pick; any other result is returned as RESULT_OK.
        shadowOf(activity).receiveResult(request, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return activity;
    }

    @Test
    public void cutsTheChosenRangeIntoTheFirstSegment() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
        File frame = new File(Environment.getExternalStorageDirectory(), "frame.png");
        // A 4 s, 160x120, 25 fps test pattern with a sine tone, encoded as H.264 video and AAC
        // audio.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=duration=4", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-shortest", video.getPath());
        run("ffmpeg", "-y", "-v", "error", "-i", video.getPath(), "-frames:v", "1", frame.getPath());
        // the device's part: what its MediaMetadataRetriever reads from the file
        long duration = Math.round(Double.parseDouble(probe(video).get(2)) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        byte[] png = java.nio.file.Files.readAllBytes(frame.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The same picture is registered at every whole millisecond, given in microseconds, so any
        // such time the activity asks for has a frame.
        for (long ms = 0; ms <= duration; ms++) {
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), ms * 1000, picture);
        }

        final LoadLocalVideoActivity activity = picked(new Intent().setData(Uri.fromFile(video)));
        final LinedVideoFrameView strip = (LinedVideoFrameView) activity.findViewById(R.id.linedVideoFrameView);
        // Thumbnails keep the 160:120 ratio at the strip's height: a height of 90 gives frames 120
        // wide.
        int frameWidth = 160 * strip.getHeight() / 120;
        // Rounds up so the strip is fully covered: a strip 1000 wide with frames 120 wide needs 9
        // frames.
        final int count = (strip.getWidth() + frameWidth - 1) / frameWidth;
        waitFor(() -> {
            Bitmap[] frames = ReflectionHelpers.getField(strip, "videoFrames");
            return frames != null && frames.length == count;
        });
        Bitmap[] frames = ReflectionHelpers.getField(strip, "videoFrames");
        assertTrue(Arrays.stream(frames).allMatch(f -> f.getHeight() == strip.getHeight() && f.getWidth() == frameWidth));

        // a 4 s video fits in the window; dragging its end edge to the middle keeps the first half
        View crop = activity.findViewById(R.id.cropVideoWindowView);
        touch(crop, MotionEvent.ACTION_DOWN, crop.getWidth() - 5);
        touch(crop, MotionEvent.ACTION_MOVE, crop.getWidth() / 2f - 5);
        // Dragging the end edge from 5 px inside the right edge to the middle keeps about half the
        // clip, within 5 %: for 4000 ms, 2000 ± 200.
        assertEquals(duration / 2, activity.endTime - activity.startTime, duration / 20);

        activity.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("video-count", 0));
        long range = share.getLongExtra("video-duration", 0);
        assertEquals(activity.endTime - activity.startTime, range);
        assertTrue(activity.isFinishing());
        // The cut writes the video of segment 0 as 0.mp4 and its audio separately as audio0.mp4,
        // each lasting the chosen range within 0.3 s.
        assertEquals(Arrays.asList("video"), probe(new File(MyApplication.TMP_DIR, "0.mp4")).subList(0, 1));
        assertEquals(range / 1000.0, Double.parseDouble(probe(new File(MyApplication.TMP_DIR, "0.mp4")).get(1)), 0.3);
        assertEquals(Arrays.asList("audio"), probe(new File(MyApplication.TMP_DIR, "audio0.mp4")).subList(0, 1));
        assertEquals(range / 1000.0, Double.parseDouble(probe(new File(MyApplication.TMP_DIR, "audio0.mp4")).get(1)), 0.3);
    }

    @Test
    public void cancelAndAnEmptyPickFinish() {
        // Both a cancelled pick and a file that does not exist make the screen finish.
        assertTrue(picked(null).isFinishing());
        LoadLocalVideoActivity activity = picked(new Intent().setData(Uri.fromFile(new File("/none.mp4"))));
        assertTrue(activity.isFinishing());
    }
}
