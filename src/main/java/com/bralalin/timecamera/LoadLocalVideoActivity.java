package com.bralalin.timecamera;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.VideoUtils;
import com.bralalin.view.CropVideoWindowView;
import com.bralalin.view.LinedVideoFrameView;
import com.peltanix.dialog.LoadingDialog;

import java.io.IOException;
import java.util.Locale;

/**
 * Imports a video from the gallery: shows a row of its frames with a crop window of at most
 * MAX_DURATION over it, and cuts the chosen range into the first segment pair (TMP_DIR/0.mp4 and
 * TMP_DIR/audio0.mp4) for the share screen.
 */
public class LoadLocalVideoActivity extends BaseActivity implements View.OnClickListener,
		CropVideoWindowView.OnWindowDragListener {

	LinedVideoFrameView linedVideoFrameView;
	CropVideoWindowView cropVideoWindowView;
	LoadingDialog loadingDialog;
	String videoPath;
	/** Durations and the chosen range, in ms. */
	long videoDuration;
	long startTime;
	long endTime;

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_load_local_video;
	}

	@Override
	protected void onInitView() {
		linedVideoFrameView = (LinedVideoFrameView) findViewById(R.id.linedVideoFrameView);
		cropVideoWindowView = (CropVideoWindowView) findViewById(R.id.cropVideoWindowView);
		cropVideoWindowView.setOnWindowDragListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		// The picker opens as soon as the screen does. The choice arrives in onActivityResult.
		startActivityForResult(intent, CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO) {
			return;
		}
		// A cancelled or empty pick closes the screen.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		videoPath = getPath(data.getData());
		// An unreadable path gives -1. Like a zero or failed duration, it closes the screen.
		videoDuration = videoPath == null ? -1 : VideoUtils.getVideoDuration(videoPath);
		if (videoDuration <= 0) {
			finish();
			return;
		}
		// the views have their sizes once laid out
		cropVideoWindowView.post(new Runnable() {
			@Override
			public void run() {
				setupCropWindow();
				new LoadFramesTask().execute(linedVideoFrameView.getWidth(), linedVideoFrameView.getHeight());
			}
		});
	}

	/**
	 * A file: Uri's path, or MediaStore's DATA column for a content: Uri.
	 */
	String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The window starts at the beginning and covers MAX_DURATION of the video, or all of a shorter
	 * one.
	 */
	void setupCropWindow() {
		int width = cropVideoWindowView.getWidth();
		// The window's share of the width equals MAX_DURATION's share of the video. A video three
		// times MAX_DURATION gets a third of the width; a shorter one gets all of it.
		int maxWidth = (int) Math.min(width, width * CameraCaptureActivity.MAX_DURATION / videoDuration);
		cropVideoWindowView.setMaxWindowWidth(maxWidth);
		cropVideoWindowView.setStartPosition(0);
		cropVideoWindowView.setEndPosition(maxWidth);
		// Called directly so that startTime and endTime are set even if the user never drags.
		onDrag(cropVideoWindowView, 0, (float) maxWidth / width);
	}

	@Override
	public void onDrag(CropVideoWindowView view, float startRatio, float endRatio) {
		// Ratios map linearly to ms. For example, 0.25 of a 20000 ms video is 5000 ms.
		startTime = (long) (startRatio * videoDuration);
		endTime = (long) (endRatio * videoDuration);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel_btn) {
			finish();
		} else if (v.getId() == R.id.confirm_btn && videoPath != null) {
			loadingDialog = LoadingDialog.createLoadingDialog(this);
			loadingDialog.show();
			final String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
			// video and audio go to separate files, as the camera records them
			runFFmpeg(cutCommand("-an", "-c:v", rootPath + "0.mp4"), new Runnable() {
				@Override
				public void run() {
					runFFmpeg(cutCommand("-vn", "-c:a", rootPath + "audio0.mp4"), new Runnable() {
						@Override
						public void run() {
							openShareScreen();
						}
					});
				}
			});
		}
	}

	String[] cutCommand(String drop, String copy, String output) {
		// -y overwrites the files left by an earlier recording.
		return new String[]{"-y", "-ss", seconds(startTime), "-t", seconds(endTime - startTime),
				"-i", videoPath, drop, copy, "copy", output};
	}

	static String seconds(long ms) {
		// Locale.US keeps a dot as the decimal separator: 1500 ms gives "1.500".
		return String.format(Locale.US, "%.3f", ms / 1000f);
	}

	void runFFmpeg(String[] cmd, final Runnable onSuccess) {
		try {
			FFmpeg.getInstance(this).execute(cmd, new FFmpegExecuteResponseHandler() {
				@Override
				public void onSuccess(String message) {
					onSuccess.run();
				}

				@Override
				public void onProgress(String message) {
				}

				@Override
				public void onFailure(String message) {
					// A failure ends the chain, and the screen stays open.
					Log.d("camera", "cut failed:" + message);
					loadingDialog.dismiss();
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFinish() {
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			e.printStackTrace();
			loadingDialog.dismiss();
		}
	}

	/**
	 * Opens the share screen as the camera screen does, with the cut as its one segment.
	 */
	void openShareScreen() {
		loadingDialog.dismiss();
		Intent intent = new Intent(this, LocaleUtils.getInstance().isChinese() ? ZHShareActivity.class : ShareActivity.class);
		// One segment, and its length in ms.
		intent.putExtra(BaseShareActivity.EXTRA_VIDEO_COUNT, 1);
		intent.putExtra(BaseShareActivity.EXTRA_VIDEO_DURATION, endTime - startTime);
		startActivity(intent);
		finish();
	}

	/**
	 * Fills the strip with frames taken at even times (whole ms) across the video, each scaled to
	 * the strip's height. Params: the strip's width and height.
	 */
	class LoadFramesTask extends AsyncTask<Integer, Bitmap, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int height = params[1];
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(videoPath);
				// The first frame supplies the aspect ratio used for every thumbnail.
				Bitmap frame = retriever.getFrameAtTime(0);
				if (frame == null || height <= 0) {
					return null;
				}
				// For example, a 1920x1080 frame in a 120 px high strip gives 213 px. The max
				// keeps the width at least 1.
				int frameWidth = Math.max(1, frame.getWidth() * height / frame.getHeight());
				// Rounded up so the strip is fully covered: a 1000 px strip takes 5 frames of 213
				// px.
				int count = (params[0] + frameWidth - 1) / frameWidth;
				for (int i = 0; i < count; i++) {
					if (i > 0) {
						// getFrameAtTime takes microseconds, hence * 1000. Five frames of a 10000
						// ms video are taken at 0, 2000, 4000, 6000 and 8000 ms.
						frame = retriever.getFrameAtTime(videoDuration * i / count * 1000);
					}
					// Frames that can't be read are skipped, so the strip may end short.
					if (frame != null) {
						publishProgress(Bitmap.createScaledBitmap(frame, frameWidth, height, true));
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// Runs on the UI thread.
			linedVideoFrameView.addFrame(values[0]);
		}
	}
}
