/*
 * Offers three ways to share the video file stored at TMP_DIR/OUTPUT_NAME, with a caption made
 * from the video's time and location. The More and WhatsApp buttons first open a tip dialog, and
 * its button starts the share. Twitter shares at once. Every click closes this dialog. Each share
 * sends an ACTION_SEND intent with a file Uri. The WhatsApp and Twitter intents are pinned to one
 * package and show a toast if launching fails.
 */
package com.peltanix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bralalin.timecamera.MyApplication;
import com.bralalin.timecamera.R;
import com.bralalin.timecamera.ShareActivity;
import com.bralalin.view.CustomToast;

import java.io.File;

/**
 * 视频分享⻚
 * 
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Joined with one space to form the caption, e.g. "10:05" and "Lisbon" become "10:05 Lisbon".
     */
    String videoTime, videoLocation;

    public ShareDialog(Context context, String videoT, String videoL) {
        super(context, R.style.DialogTheme);
        videoTime = videoT;
        videoLocation = videoL;
        initView(context);
    }

    void initView(Context context) {
        setContentView(R.layout.dialog_share);

        findViewById(R.id.shareTwitter_btn).setOnClickListener(this);
        findViewById(R.id.shareWhatsapp_btn).setOnClickListener(this);
        findViewById(R.id.shareMore_btn).setOnClickListener(this);
        // The background is routed to onClick too; it matches no button id, so it only dismisses
        // the dialog.
        findViewById(R.id.background_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shareMore_btn) {
            showShareTipsDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareMore();
                }
            });
        } else if (v.getId() == R.id.shareWhatsapp_btn) {
            showShareTipsDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareToWhatsapp();
                }
            });
        } else if (v.getId() == R.id.shareTwitter_btn) {
            shareToTwitter();
        }
        // Runs for every click, so this dialog closes right away while any tip dialog opened above
        // it stays on screen and later calls back into this object.
        dismiss();
    }

    /**
     * 分享到更多
     */
    void shareMore() {
        // All three share methods build this same path, so they all send the same file.
        String mediaPath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + ShareActivity.OUTPUT_NAME;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        File media = new File(mediaPath);
        Uri uri = Uri.fromFile(media);
        //说明你要发的东西的地址
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // The caption, the film's time and place, goes with the film and to the clipboard.
        share.putExtra(Intent.EXTRA_TEXT, videoTime + " " + videoLocation);
        MyApplication.copyText(share.getStringExtra(Intent.EXTRA_TEXT));

        getContext().startActivity(Intent.createChooser(share, "Share to"));
    }

    /**
     * 分享到whatsapp
     */
    void shareToWhatsapp() {
        String mediaPath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + ShareActivity.OUTPUT_NAME;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        //说明你要发的东西的地址
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, videoTime + " " + videoLocation);
        // The caption is also sent as EXTRA_TEXT, as in shareMore.
        MyApplication.copyText(sendIntent.getStringExtra(Intent.EXTRA_TEXT));

        // Pinning the package makes startActivity throw when WhatsApp is absent, so the catch
        // shows the not-installed toast instead.
        sendIntent.setPackage("com.whatsapp");
        try {
            getContext().startActivity(sendIntent);
        } catch (Exception e) {
            CustomToast.showToast(R.string.whatsapp_not_installed, false, false);
        }
    }

    /**
     * 分享到twitter
     */
    void shareToTwitter() {
        String mediaPath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + ShareActivity.OUTPUT_NAME;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Unlike the other two methods, this one sends only the video, with no caption and nothing
        // copied to the clipboard.
        sendIntent.setType("video/*");
        //说明你要发的东西的地址
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));

        sendIntent.setPackage("com.twitter.android");
        try {
            getContext().startActivity(sendIntent);
        } catch (Exception e) {
            CustomToast.showToast(R.string.twitter_not_installed, false, false);
        }
    }

    protected void showShareTipsDialog(DialogInterface.OnClickListener l) {
        // The tip cannot be cancelled, so its single button, which runs the given share callback,
        // is the only way to close it.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(R.string.copy_caption_tips);
        alert.setPositiveButton(R.string.got_it, l);
        alert.setCancelable(false);
        alert.show();
    }
}
