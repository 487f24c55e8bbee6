/*
 * Joins recorded video segments into one MP4, plays the result in a loop and saves a copy to the
 * public DCIM folder. onInitView waits one second and then starts CombineMP4Task with the segment
 * count from the launching intent. The task runs off the UI thread. It reads each numbered video
 * file and audio file from TMP_DIR, appends their first tracks into a single movie, and writes
 * that movie as OUTPUT_NAME. It then deletes the segments, copies the result to DCIM and asks the
 * system to index it, reporting percentages to saveProgressBar along the way. onPostExecute
 * reveals the done button and calls setupVideoView, which sets isInitialized so that onResume and
 * onPause restart or stop playback. finish deletes the temporary merged file.
 */
package com.bralalin.timecamera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.bralalin.util.file.FileManager;
import com.bralalin.view.FullScreenVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The segment count arrives as EXTRA_VIDEO_COUNT and is read as 0 when absent; with 0 no segment
 * is read, loadedTracks throws, and this run writes no merged file.
 */
public class BaseShareActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_VIDEO_COUNT = "video-count";
    public static final String EXTRA_VIDEO_DURATION = "video-duration";
    public static final int REQUEST_CODE_SHARE_TO_MESSENGER = 101;
    /**
     * Progress at which segment loading starts: segment i of size is reported as i*60/size+20, so
     * size 4 gives 20, 35, 50 and 65, followed by 90 after writing and 100 at the end.
     */
    static final int BASE_PROGRESS = 20;

    /**
     * Used both as the temporary file name in TMP_DIR and as the saved file name in DCIM.
     */
    public static String OUTPUT_NAME = "TimeTravel.mp4";
    FullScreenVideoView contentVideoView;
    ProgressBar saveProgressBar;
    TextView throughWormholeTextView;

    /**
     * Set only by setupVideoView; until then onResume and onPause leave the video view alone,
     * since no path has been given to it.
     */
    boolean isInitialized = false;
    /**
     * Filled in by onPostExecute with the temporary path of the merged file.
     */
    String shareFilePath = "";

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_share;
    }

    @Override
    protected void onInitView() {
        contentVideoView = (FullScreenVideoView) findViewById(R.id.content_vv);
        saveProgressBar = (ProgressBar) findViewById(R.id.save_pb);
        saveProgressBar.setProgress(10);
        // The bar shows 10 at once, and the merge is queued on the bar to start 1000 ms later on
        // the UI thread.
        saveProgressBar.postDelayed(new Runnable() {

            @Override
            public void run() {
                new CombineMP4Task().execute(getIntent()
                        .getIntExtra(EXTRA_VIDEO_COUNT, 0));
            }
        }, 1000);
        findViewById(R.id.done_tv).setOnClickListener(this);
        throughWormholeTextView = (TextView) findViewById(R.id.progress_tv);
    }

    /**
     * Called from onPostExecute on the UI thread after the merge. The completion listener sets the
     * same path and starts again, so playback loops.
     */
    void setupVideoView() {
        isInitialized = true;
        contentVideoView.setVideoPath(MyApplication.TMP_DIR.getAbsolutePath()
                + "/" + OUTPUT_NAME);
        contentVideoView.start();
        contentVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                contentVideoView
                        .setVideoPath(MyApplication.TMP_DIR.getAbsolutePath()
                                + "/" + OUTPUT_NAME);
                contentVideoView.start();
            }
        });

        // The width is worked out in integer arithmetic from the view height: preview width 1280,
        // preview height 720 and view height 1920 give 720*1920/1280 = 1080.
        contentVideoView.post(new Runnable() {

            @Override
            public void run() {
                // keep the camera preview aspect ratio at the view's height
                contentVideoView.setSize(CameraCaptureActivity.mCameraPreviewHeight * contentVideoView.getHeight() / CameraCaptureActivity.mCameraPreviewWidth, contentVideoView.getHeight());
            }
        });

    }

    /**
     * The parameter is the segment count, each progress value is a bar percentage, and the result
     * is the elapsed time in milliseconds.
     */
    class CombineMP4Task extends AsyncTask<Integer, Integer, Long> {

        @Override
        protected Long doInBackground(Integer... params) {
            String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
            long start = System.currentTimeMillis();

            Movie result = null;
            try {
                Log.i("camera", "root:" + rootPath + 0 + ".mp4");
                // Segment 0 is opened only to get a Movie whose tracks are then cleared, so the
                // merged file starts empty; if it fails to load, an empty Movie stands in.
                result = MovieCreator.build(rootPath + 0 + ".mp4");
                result.setTracks(new LinkedList<Track>());
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.d("camera", "e:" + e1.getMessage());
                result = new Movie();
            }

            // size must not be negative, or the array allocation below throws.
            int size = params[0];
            // These sums add each track's duration divided by its timescale, in seconds, and are
            // used only in the log lines.
            float mLength = 0;
            float aLength = 0;
            // One video and one audio track per segment index; a segment whose files fail to load
            // (missing, or empty so that parsing fails) leaves a null entry in these arrays.
            Track[] movieTrack = new Track[size];
            Track[] audioTrack = new Track[size];
            Movie m;
            Movie a;
            // Segment i is read from i.mp4 for video and audioi.mp4 for audio, and only the first
            // track of each file is kept. Any exception is printed and the loop moves on to the
            // next index.
            for (int i = 0; i < size; i++) {
                try {
                    m = MovieCreator.build(rootPath + i + ".mp4");
                    a = MovieCreator.build(rootPath + "audio" + i + ".mp4");
                    movieTrack[i] = m.getTracks().get(0);
                    audioTrack[i] = a.getTracks().get(0);

                    Log.d("camera", "timescale:" + m.getTimescale() + ","
                            + a.getTimescale());

                    mLength += (float) movieTrack[i].getDuration()
                            / m.getTimescale();
                    aLength += (float) audioTrack[i].getDuration()
                            / a.getTimescale();
                    Log.d("camera", "duration:" + mLength + "," + aLength);
                    Log.d("camera",
                            i + "samples:" + movieTrack[i].getSamples().size()
                                    + ":" + audioTrack[i].getSamples().size());

                    publishProgress(i * 60 / size + BASE_PROGRESS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Tracks are joined in segment order, video added before audio. Any IOException here,
            // including the one from loadedTracks, skips writing the file and the 90 progress, but
            // the steps below still run.
            try {
                result.addTrack(new AppendTrack(loadedTracks(movieTrack)));
                AppendTrack audio = new AppendTrack(loadedTracks(audioTrack));
                result.addTrack(audio);
                Container out = new DefaultMp4Builder().build(result);

                try (FileOutputStream fos = new FileOutputStream(new File(
                        String.format(rootPath + OUTPUT_NAME)))) {
                    out.writeContainer(fos.getChannel());
                }
                publishProgress(90);

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Segment files are removed whether or not the join succeeded, so a failed join cannot
            // be retried from them.
            deleteFiles(size);


            // The copy goes to the public DCIM folder, and updateGallery then requests indexing so
            // the file appears in galleries.
            String savePath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
            FileManager.copyFile(rootPath + "/" + OUTPUT_NAME, savePath + OUTPUT_NAME);
            updateGallery(savePath + OUTPUT_NAME);

            long val = System.currentTimeMillis() - start;
            Log.d("camera", "cost:" + val);
            publishProgress(100);
            return val;
        }

        /**
         * Deletes the same paths that doInBackground read. File.delete returns false for a missing
         * file, so absent segments are skipped silently.
         */
        void deleteFiles(int size) {
            String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
            try {
                for (int i = 0; i < size; i++) {
                    new File(rootPath + i + ".mp4").delete();
                    new File(rootPath + "audio" + i + ".mp4").delete();
                }
            } catch (Exception e) {
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            saveProgressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            shareFilePath = MyApplication.TMP_DIR.getAbsolutePath() + "/"
                    + OUTPUT_NAME;
            findViewById(R.id.done_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.save_tv)).setText(R.string.saved);
            // The bar and the progress text are hidden, and the saved label and done button are
            // shown, before playback starts.
            saveProgressBar.setVisibility(View.INVISIBLE);

            throughWormholeTextView.setVisibility(View.GONE);
            setupVideoView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback from the temporary file after the activity comes back, but only once
        // setupVideoView has run.
        if (isInitialized) {
            contentVideoView.setVideoPath(MyApplication.TMP_DIR.getAbsolutePath()
                    + "/" + OUTPUT_NAME);
            contentVideoView.start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isInitialized) {
            contentVideoView.stopPlayback();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_tv) {
            finish();
        }
    }

    /**
     * Reached from the done button and any other finish call. The result is always RESULT_OK, and
     * the temporary merged file is removed, leaving the DCIM copy.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        new File(MyApplication.TMP_DIR, OUTPUT_NAME).delete();
        super.finish();
    }

    void updateGallery(String fullPath) {
        // Below KitKat a media-mounted broadcast with the file's URI is sent. From KitKat on, the
        // media scanner is asked to scan just this one file and logs the resulting URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(
                    fullPath))));
        } else {
            MediaScannerConnection.scanFile(this, new String[]{fullPath},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("camera", "Scanned " + path + ":");
                            Log.i("camera", "-> uri=" + uri);
                        }
                    });
        }
    }

    /**
     * The tracks that loaded, in segment order: the null of a segment that failed to load is left
     * out. Throws when none loaded, as there is nothing to join.
     */
    static Track[] loadedTracks(Track[] tracks) throws IOException {
        List<Track> loaded = new LinkedList<Track>();
        // Nulls are dropped in order; for example, segments 0, 1 and 2 with segment 1 failing
        // yield [t0, t2].
        for (Track track : tracks) {
            if (track != null) {
                loaded.add(track);
            }
        }
        if (loaded.isEmpty()) {
            throw new IOException("no segment loaded");
        }
        return loaded.toArray(new Track[0]);
    }

    /**
     * True when at least one activity resolves the intent, queried through the application-wide
     * package manager.
     */
    public static boolean isIntentWillAccepted(Intent intent) {
        PackageManager packageManager = MyApplication.instance.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list != null && list.size() > 0;
    }
}
