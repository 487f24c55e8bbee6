/*
 * Exercises the share and loading dialogs on a Robolectric activity. Each share case goes through
 * clickInShareDialog, which opens a fresh dialog and checks that the click closes it. Options that
 * first show a tip are finished with pressTipButton, and only then are the started intent,
 * clipboard or toast checked.
 */
package com.peltanix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralalin.timecamera.BaseShareActivity;
import com.bralalin.timecamera.MyApplication;
import com.bralalin.timecamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    Activity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so dialogs shown on it can
        // attach to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every option, the background included, must dismiss the dialog; the intent it starts is read
     * afterwards from the activity's shadow.
     */
    ShareDialog clickInShareDialog(int id) {
        ShareDialog dialog = new ShareDialog(activity, "SEP. 1 1991", "Mars");
        dialog.show();
        dialog.findViewById(id).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    void pressTipButton() {
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        // Nothing has started while the tip is up, so sharing waits for its OK button; idling the
        // main looper then runs what the click posted.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareDialogSharesTheFilm() {
        clickInShareDialog(R.id.shareTwitter_btn);
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", twitter.getPackage());
        Uri film = twitter.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(MyApplication.TMP_DIR, BaseShareActivity.OUTPUT_NAME).getPath(), film.getPath());

        clickInShareDialog(R.id.shareMore_btn);
        pressTipButton();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        ClipboardManager board = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the two dialog strings joined by one space: "SEP. 1 1991" and "Mars"
        // give "SEP. 1 1991 Mars".
        assertEquals("SEP. 1 1991 Mars", board.getPrimaryClip().getItemAt(0).getText().toString());

        clickInShareDialog(R.id.background_layout);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed app resolves. The WhatsApp share must therefore show the not-installed
        // toast instead of crashing. Twitter passed above because checks were still off.
        shadowOf(activity.getApplication()).checkActivities(true);
        clickInShareDialog(R.id.shareWhatsapp_btn);
        pressTipButton();
        assertEquals(activity.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingDialogsShowTextAndCancel() {
        LoadingDialog waiting = LoadingDialog.createLoadingDialog(activity);
        waiting.show();
        assertTrue(waiting.isShowing());
        assertFalse(shadowOf(waiting).isCancelable());
        waiting.setLoadingText("Saving");
        // An empty text is ignored, so the view still reads "Saving".
        waiting.setLoadingText("");
        assertEquals("Saving", ((TextView) waiting.findViewById(R.id.view152)).getText().toString());

        final boolean[] cancelled = new boolean[1];
        LoadingDialog cancelable = LoadingDialog.createLoadingDialog(activity, d -> cancelled[0] = true);
        cancelable.show();
        assertTrue(shadowOf(cancelable).isCancelableOnTouchOutside());
        cancelable.cancel();
        // Dialog.cancel delivers the cancel listener through a message, so the looper must run
        // before the flag is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        LoadingDialog message = LoadingDialog.show(activity, "Exporting", true, null);
        assertTrue(message.isShowing() && shadowOf(message).isCancelable());
        assertEquals("Exporting", ((TextView) message.findViewById(R.id.view152)).getText().toString());
        // A null message hides the text view entirely, and false keeps the dialog from being
        // cancelled.
        LoadingDialog spinner = LoadingDialog.show(activity, null, false, null);
        assertEquals(View.GONE, spinner.findViewById(R.id.view152).getVisibility());
        assertFalse(shadowOf(spinner).isCancelable());
    }
}
