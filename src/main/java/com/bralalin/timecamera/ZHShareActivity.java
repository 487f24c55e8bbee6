package com.bralalin.timecamera;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Share screen for a Chinese locale: the same join, save and playback as BaseShareActivity, and
 * one button that hands the film to the system's share sheet.
 */
public class ZHShareActivity extends BaseShareActivity {

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_share_zh;
	}

	@Override
	protected void onInitView() {
		super.onInitView();
		findViewById(R.id.share_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own buttons first. Only share_btn is handled here.
		super.onClick(v);
		if (v.getId() == R.id.share_btn) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("video/*");
			// A file: Uri of the film that the base class saved to shareFilePath.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareFilePath)));
			startActivity(Intent.createChooser(sendIntent, "Share to"));
		}
	}
}
