package com.bralalin.timecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Waiting on the app's background work, and the machine's ffmpeg and ffprobe to make and check
 * real media files.
 */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper (and its clock) until cond holds; fails after 60 s. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // idleFor also moves the looper clock, so delayed posts run. The sleep below gives
            // background threads and ffmpeg processes real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static String run(String... command) throws IOException, InterruptedException {
        // stderr is merged so ffmpeg's errors land in the failure message. Reading all output
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /** A video-only and an audio-only MP4 of the given length, as the camera screen records them. */
    public static void makeSegment(File video, File audio, int seconds) throws Exception {
        // The parent directory may not exist yet.
        video.getParentFile().mkdirs();
        // Needs ffmpeg with libx264 on the PATH. yuv420p keeps the H.264 stream in the pixel
        // format common decoders accept.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=25",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", video.getPath());
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:a", "aac", audio.getPath());
    }

    /** ffprobe's codec_type of each stream, then the duration in seconds. */
    public static List<String> probe(File file) throws Exception {
        String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file.getPath());
        // One entry per stream. Callers read the duration as the last element.
        List<String> result = new ArrayList<>(Arrays.asList(streams.split("\\s+")));
        result.add(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()));
        return result;
    }

    /** ffprobe's width and height of the first video stream, as "WxH". */
    public static String videoSize(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0:s=x", file.getPath());
    }
}
