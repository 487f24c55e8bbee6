/*
 * Robolectric tests of the share screens, which join recorded segment pairs into one film, save it
 * and share it. Each test writes segment files with TestUtil, starts ShareActivity or
 * ZHShareActivity with video-count and video-duration extras, and runs the main looper until the
 * done view shows, which it takes as the end of the save. setUp resets static state that outlives
 * a screen: the preview size, the output name and the Instagram flag. tearDown restores the
 * default locale, which one test switches to Chinese, and results are checked on real files with
 * ffprobe.
 */
package com.bralalin.timecamera;

import static com.bralalin.timecamera.TestUtil.makeSegment;
import static com.bralalin.timecamera.TestUtil.probe;
import static com.bralalin.timecamera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The application's temp directory, where segments are written and the film is joined.
     */
    File tmp;

    @Before
    public void setUp() throws Exception {
        AppStart.giveDevice();
        tmp = MyApplication.TMP_DIR;
        // Static preview size read outside this test; with 640x480 here the Instagram test expects
        // a 640x640 square.
        CameraCaptureActivity.mCameraPreviewWidth = 640;
        CameraCaptureActivity.mCameraPreviewHeight = 480;
        // A fixed output name, so tests can find the film both in the temp directory and in DCIM.
        BaseShareActivity.OUTPUT_NAME = "DEC._12_2026_1.mp4";
        // Static, so it can stay set from an earlier test; cleared so every test starts with no
        // Instagram export running.
        ShareActivity.isSharingToIns = false;
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
        // Restored after every test because the Chinese-screen test sets Locale.CHINA and calls
        // release as well.
        com.bralalin.util.LocaleUtils.release();
    }

    /** Starts the share screen on count segment pairs of two seconds each and waits for the save. */
    <T extends Activity> T saved(Class<T> type, int count) throws Exception {
        // Segment i is the pair i.mp4 and audio<i>.mp4, each two seconds long.
        for (int i = 0; i < count; i++) {
            makeSegment(new File(tmp, i + ".mp4"), new File(tmp, "audio" + i + ".mp4"), 2);
        }
        return joined(type, count);
    }

    /** Starts the share screen on count segments, as the files stand, and waits for the save. */
    <T extends Activity> T joined(Class<T> type, int count) throws Exception {
        // The duration extra is two seconds per segment in milliseconds, e.g. count 2 gives 4000.
        Intent intent = new Intent(MyApplication.instance, type)
                .putExtra("video-count", count).putExtra("video-duration", count * 2000L);
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the main looper so the background join can post back; waitFor fails if the done
        // view is not visible within 60 s.
        waitFor(() -> activity.findViewById(R.id.done_tv).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void joinsSavesToDcimAndDone() throws Exception {
        ShareActivity activity = saved(ShareActivity.class, 2);
        File film = new File(tmp, BaseShareActivity.OUTPUT_NAME);
        List<String> streams = probe(film);
        assertTrue(streams.contains("video") && streams.contains("audio"));
        // Two two-second pairs joined give about 4.0 s, read from the duration ffprobe puts last.
        assertEquals(4.0, Double.parseDouble(streams.get(streams.size() - 1)), 0.2);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), BaseShareActivity.OUTPUT_NAME);
        // Equal lengths show the DCIM file is a full copy of the joined film.
        assertEquals(film.length(), saved.length());
        // The segment files are removed once joined; checking the first video and the last audio
        // covers both kinds.
        assertFalse(new File(tmp, "0.mp4").exists() || new File(tmp, "audio1.mp4").exists());
        assertEquals(activity.getString(R.string.saved), ((TextView) activity.findViewById(R.id.save_tv)).getText().toString());

        activity.findViewById(R.id.done_tv).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Done deletes the temp film but keeps the DCIM copy, and finishes with RESULT_OK.
        assertFalse(film.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void segmentsThatFailToLoadAreLeftOutOfTheFilm() throws Exception {
        // segment 0 was never written, and audio 2 is empty as a recorder stopped before any audio leaves it
        makeSegment(new File(tmp, "1.mp4"), new File(tmp, "audio1.mp4"), 2);
        makeSegment(new File(tmp, "2.mp4"), new File(tmp, "audio2.mp4"), 2);
        // Truncates audio2.mp4 to zero bytes after it was made, leaving segment 2 with a valid
        // video and an empty audio file.
        new FileOutputStream(new File(tmp, "audio2.mp4")).close();
        joined(ShareActivity.class, 3);
        List<String> streams = probe(new File(tmp, BaseShareActivity.OUTPUT_NAME));
        assertTrue(streams.contains("video") && streams.contains("audio"));
        // Only segment 1 is joined: segment 0 has no files, and segment 2 is dropped whole, since
        // keeping its video would make the film about 4 s.
        assertEquals(2.0, Double.parseDouble(streams.get(streams.size() - 1)), 0.2);

        // with no segment to join the screen still ends its save
        new File(tmp, BaseShareActivity.OUTPUT_NAME).delete();
        joined(ShareActivity.class, 1);
        // With no 0.mp4 on disk no film is written, yet joined still returned, so the done view
        // showed anyway.
        assertFalse(new File(tmp, BaseShareActivity.OUTPUT_NAME).exists());
    }

    @Test
    public void instagramExportsASquareFilm() throws Exception {
        final ShareActivity activity = saved(ShareActivity.class, 1);
        activity.findViewById(R.id.shareIns_btn).performClick();
        assertEquals(activity.getString(R.string.instagram_not_installed), ShadowToast.getTextOfLatestToast());
        // No activity resolves the Instagram send yet, so the tap only shows the toast and leaves
        // the flag down.
        assertFalse(ShareActivity.isSharingToIns);

        Intent share = new Intent(Intent.ACTION_SEND).setType("video/*").setPackage("com.instagram.android");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.instagram.android";
        info.activityInfo.name = "ShareHandlerActivity";
        // Registers a resolvable Instagram send target, so later taps get past the not-installed
        // check.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, info);
        // another command still holds ffmpeg: this tap is refused, the next one once it ends is not
        final boolean[] busy = {true};
        // A one-second sine read at native rate (-re) holds the shared FFmpeg instance busy; its
        // onFinish clears busy.
        FFmpeg.getInstance(activity).execute("-v error -re -f lavfi -i sine=duration=1 -f null -".split(" "), new FFmpegExecuteResponseHandler() {
            public void onStart() { }
            public void onProgress(String message) { }
            public void onSuccess(String message) { }
            public void onFailure(String message) { }
            public void onFinish() {
                busy[0] = false;
            }
        });
        activity.findViewById(R.id.shareIns_btn).performClick();
        assertFalse(ShareActivity.isSharingToIns);
        // The refused tap neither sets the flag nor shows the progress view.
        assertEquals(View.GONE, activity.findViewById(R.id.instagramProcessing_tv).getVisibility());
        waitFor(() -> !busy[0]);
        activity.findViewById(R.id.shareIns_btn).performClick();
        activity.findViewById(R.id.shareIns_btn).performClick();
        // The second tap comes while the export runs and gets the preparing toast instead of
        // starting another.
        assertEquals(activity.getString(R.string.preparing), ShadowToast.getTextOfLatestToast());

        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final TextView progress = (TextView) activity.findViewById(R.id.instagramProcessing_tv);
        boolean seen = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        // one task at a time, to see the progress before the export ends
        while (ShareActivity.isSharingToIns && System.currentTimeMillis() < end) {
            // Nothing is queued yet, so it sleeps and lets the background export post more work.
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            // Notification 101 is cancelled by the end of the export, so it can only be seen while
            // the looper is stepped.
            seen |= shadowOf(notifications).getNotification(101) != null;
        }
        // Runs whatever is still queued after the flag drops, such as hiding the view and
        // cancelling the notification.
        looper.idle();
        assertTrue("progress notification", seen);
        // The text keeps its last value after the view hides: Exporting, a newline, then a nonzero
        // percentage.
        assertTrue(progress.getText().toString().matches("(?s)Exporting.*\\n[1-9][0-9.]*%"));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(null, shadowOf(notifications).getNotification(101));
        String size = TestUtil.videoSize(new File(tmp, "square.mp4"));
        // With the 640x480 preview from setUp, the square export comes out 640x640.
        assertEquals("640x640", size);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which is pinned to the Instagram package.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", target.getPackage());
    }

    @Test
    public void missingAppsGiveTheirToasts() throws Exception {
        ShareActivity activity = saved(ShareActivity.class, 1);
        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // here none is registered, so each button gives its not-installed toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.shareWhatsapp_btn).performClick();
        assertEquals("whatsapp not installed", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.shareTwitter_btn).performClick();
        assertEquals("twitter not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chineseLocaleSharesFromTheChineseScreen() throws Exception {
        Locale.setDefault(Locale.CHINA);
        com.bralalin.util.LocaleUtils.release();
        // Chinese locale and a released LocaleUtils are set before the camera screen is built, so
        // it routes to ZHShareActivity.
        ActivityController<CameraCaptureActivity> camera = Robolectric.buildActivity(CameraCaptureActivity.class).setup();
        CameraSurfaceRenderer.videoCount = 1; // a segment recorded
        camera.get().onFinishRecordClick(null);
        // The share screen starts after background work, so the looper is run until an activity is
        // queued; peek leaves it for getNextStartedActivity.
        waitFor(() -> shadowOf(camera.get()).peekNextStartedActivity() != null);
        assertEquals(ZHShareActivity.class.getName(), shadowOf(camera.get()).getNextStartedActivity().getComponent().getClassName());
        // The camera activity is torn down before the share screen is built on its own.
        camera.pause().stop().destroy();

        ZHShareActivity activity = saved(ZHShareActivity.class, 1);
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // EXTRA_STREAM points at the joined film in the temp directory, not at the DCIM copy.
        assertEquals(new File(tmp, BaseShareActivity.OUTPUT_NAME).getPath(), stream.getPath());
    }
}
