/*
 * Offers the exported video through share buttons, which send it to a fixed app package or to any
 * app via ACTION_SEND. shareToInstagram first pads the output video onto a square canvas with
 * FFmpeg, then opens a chooser for the result. FFmpeg progress callbacks update a notification and
 * post text to ProgressHandler, which updates the on-screen label only while the activity still
 * exists. onDestroy clears progressHandler; an export that finishes afterwards posts a tappable
 * notification instead of opening the chooser.
 */
package com.bralalin.timecamera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.bralalin.util.NotificationUtils;
import com.bralalin.view.CustomToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ShareActivity extends BaseShareActivity {

	/**
	 * Static, so it outlasts this activity instance and blocks a second export started from a new
	 * screen while one runs. It is cleared in onFinish or when FFmpeg reports a command already
	 * running.
	 */
	static boolean isSharingToIns = false;
	ProgressHandler progressHandler;
	/**
	 * Counts onProgress callbacks as an estimate of encoded frames; it is reset at the start of
	 * each export.
	 */
	int progressCount = 0;

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_share;
	}
	
	@Override
	protected void onInitView() {
		super.onInitView();
		findViewById(R.id.shareIns_btn).setOnClickListener(this);
		findViewById(R.id.shareWhatsapp_btn).setOnClickListener(this);
		findViewById(R.id.shareTwitter_btn).setOnClickListener(this);
		findViewById(R.id.shareMore_btn).setOnClickListener(this);
		progressHandler = new ProgressHandler(this);
	}

	/**
	 * Restricting the intent to pkg makes startActivity throw when that app is missing. The catch
	 * turns this into a toast built from name.
	 */
	void shareTo(String name, String pkg) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("video/*");
		sendIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(shareFilePath)));
		sendIntent.setPackage(pkg);
		try {
			startActivity(sendIntent);
		} catch (Exception e) {
			CustomToast.showToast(name + " not installed", false, false);
		}
	}

	/**
	 * No package is set, so the system lets the user pick any app that accepts a video.
	 */
	void shareMore() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("video/*");
		sendIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(shareFilePath)));
		startActivity(sendIntent);
	}

	public void updateInstagramProgress(String text) {
		((TextView) findViewById(R.id.instagramProcessing_tv)).setText(text);
	}

	public void hideInstagramProgress() {
		findViewById(R.id.instagramProcessing_tv).setVisibility(View.GONE);
	}

	void shareToInstagram() {
		if (isSharingToIns) {
			CustomToast.showToast(R.string.preparing, false, false);
			return;
		}
		String mediaPath = MyApplication.TMP_DIR.getAbsolutePath()
				+ "/square.mp4";
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/*");
		File media = new File(mediaPath);
		Uri uri = Uri.fromFile(media);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setPackage("com.instagram.android");
		if (!isIntentWillAccepted(share)) {
			CustomToast.showToast(R.string.instagram_not_installed, false, false);
		} else {
			isSharingToIns = true;
			String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
			// The canvas side is the larger preview dimension. For example, a 1280x720 preview
			// gives a 1280x1280 canvas, with the video centred horizontally and placed at the top.
			int max = Math.max(CameraCaptureActivity.mCameraPreviewWidth,
					CameraCaptureActivity.mCameraPreviewHeight);
			// An old square.mp4 is deleted first, so the chooser never gets a file left over from
			// an earlier export.
			File file = new File(rootPath + "square.mp4");
			if (file.exists()) {
				file.delete();
			}
			// pad the video onto a black square canvas
			String cmd = "-f lavfi -i color=c=black:s="
					+ max
					+ "x"
					+ max
					+ " -i "
					+ rootPath
					+ OUTPUT_NAME
					+ " -filter_complex [0:v][1:v]overlay=shortest=1:x=main_w/2-overlay_w/2:y=0,format=yuv420p[out] -map [out] -preset ultrafast -c:v libx264 -map 1:a -c:a copy "
					+ rootPath + "square.mp4";
			// The command is split on single spaces, so none of the paths it contains may hold a
			// space.
			FFmpeg fFmpeg = FFmpeg.getInstance(this);
			findViewById(R.id.instagramProcessing_tv).setVisibility(
					View.VISIBLE);
			((TextView) findViewById(R.id.instagramProcessing_tv)).setText("Exporting……\n"
					+ 0 + "%");
			try {
				// Estimated callback count: whole seconds times 20 plus 50, using integer division
				// first. For example, 7500 ms gives 7 * 20 + 50 = 190, and a missing extra gives
				// 50.
				final float totalFrame = (getIntent().getLongExtra(
						EXTRA_VIDEO_DURATION, 1)
						/ 1000
						* 20 + 50);
				progressCount = 0;
				fFmpeg.execute(cmd.split(" "),
						new FFmpegExecuteResponseHandler() {

							@Override
							public void onStart() {
								Log.d("camera", "onStart");
							}

							@Override
							public void onSuccess(String message) {
								Log.d("camera", "onSuccess:" + message);
							}

							@Override
							public void onProgress(String message) {
								Log.d("camera", "onProgress:" + message);
								// At callback 19 with 190 expected this reads 10.0%. The
								// notification uses the count before the increment; the label text
								// below uses the count after it.
								String text = String.format(Locale
										.getDefault(), "%s%.1f", "Exporting\u2026\u2026",
										(float) ((progressCount++ * 100)
												/ totalFrame))
										+ "%";
								NotificationUtils.showStatusNotification(
										MyApplication.instance,
										101,
										text);
								text = String.format(Locale.getDefault(), "%s%.1f",
										"Exporting……\n", (float) ((progressCount * 100)
												/ totalFrame))
										+ "%";
								// The label text goes through progressHandler, created on the main
								// thread in onInitView, so the TextView update runs there.
								Message msg = Message.obtain();
								msg.obj = text;
								msg.what = ProgressHandler.MSG_UPDATE_PROGRESS;
								if (progressHandler != null) {
									progressHandler.sendMessage(msg);
								}
							}

							@Override
							public void onFinish() {
								Log.d("camera", "onFinish");
								isSharingToIns = false;
								// A non-null handler means onDestroy has not run: the chooser
								// opens, the label hides and the progress notification is
								// cancelled.
								if (progressHandler != null) {
									startActivity(Intent.createChooser(share,
											"Share to"));
									progressHandler
											.sendEmptyMessage(ProgressHandler.MSG_DONE);
									NotificationUtils
											.cancelNotification(
													MyApplication.instance,
													101);
								} else {
									// activity is gone: let the user share from a notification
									NotificationManager mNotificationManager =
										    (NotificationManager) MyApplication.instance
										        .getSystemService(Context.NOTIFICATION_SERVICE);
									Notification noti = new Notification();
									String shareTips = MyApplication.instance.getResources().getString(R.string.click_to_share_to_instagram);
									noti.icon = R.drawable.ic_launcher;
									noti.tickerText = shareTips;
									noti.defaults = Notification.DEFAULT_SOUND;
									noti.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
									noti.flags = Notification.FLAG_AUTO_CANCEL;
									// FLAG_UPDATE_CURRENT with request code 101 replaces the
									// extras of any earlier pending intent. Tapping the
									// notification opens the send intent aimed at the fixed
									// package.
									PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.instance, 101, share, PendingIntent.FLAG_UPDATE_CURRENT);
									noti.setLatestEventInfo(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.app_name), shareTips, pendingIntent);
									mNotificationManager.notify(101, noti);
								}
							}

							@Override
							public void onFailure(String message) {
								Log.d("camera", "onFailure:" + message);
							}
						});
			} catch (FFmpegCommandAlreadyRunningException e) {
				Log.d("camera", "already run:" + e.getMessage());
				e.printStackTrace();
				// no export started, so a later tap may start one
				isSharingToIns = false;
				hideInstagramProgress();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the handler both stops label updates and switches onFinish to the notification
		// path.
		progressHandler = null;
	}

	/**
	 * Static and holding only a weak reference, so queued messages don't keep a destroyed activity
	 * alive; once it is collected, messages are dropped.
	 */
	static class ProgressHandler extends Handler {

		public final static int MSG_UPDATE_PROGRESS = 1;
		public final static int MSG_DONE = 2;

		WeakReference<ShareActivity> weakReference;

		public ProgressHandler(ShareActivity activity) {
			weakReference = new WeakReference<ShareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShareActivity activity = weakReference.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_UPDATE_PROGRESS:
					activity.updateInstagramProgress((String) msg.obj);
					break;
				case MSG_DONE:
					activity.hideInstagramProgress();
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own views first, then the share buttons are dispatched by
		// view id.
		super.onClick(v);
		if (v.getId() == R.id.shareMore_btn) {
			shareMore();
		} else if (v.getId() == R.id.shareIns_btn) {
			shareToInstagram();
		} else if (v.getId() == R.id.shareWhatsapp_btn) {
			shareTo("whatsapp", "com.whatsapp");
		} else if (v.getId() == R.id.shareTwitter_btn) {
			shareTo("twitter", "com.twitter.android");
		}
	}
}
