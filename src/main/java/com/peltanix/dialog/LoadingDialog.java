/*
 * Builds a centered loading dialog from the dialog_loading layout in the WaitingAlertDialog style,
 * with the backdrop dimmed to 0.2. The two createLoadingDialog factories return it unshown. show()
 * sets the message and cancel behaviour, displays the dialog and returns it. setLoadingText can
 * fill the text view later.
 */
package com.peltanix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bralalin.timecamera.R;

public class LoadingDialog extends Dialog{
	public static LoadingDialog createLoadingDialog(Context context) {
		// The back key cannot cancel this dialog, and no cancel listener is attached, so only
		// dismiss() closes it.
		LoadingDialog waitingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);
		waitingAlert.setTitle("");
		waitingAlert.setContentView(R.layout.dialog_loading);
		waitingAlert.setCancelable(false);
		waitingAlert.setOnCancelListener(null);
		// Gravity is written into the live attributes, and then the same object is passed back
		// through setAttributes so the window applies both the centering and the dim.
		waitingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waitingAlert.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		waitingAlert.getWindow().setAttributes(lp);
		return waitingAlert;
	}

	public static LoadingDialog createLoadingDialog(Context context,DialogInterface.OnCancelListener _onCancelListener) {
		LoadingDialog waitingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);
		waitingAlert.setTitle("");
		waitingAlert.setContentView(R.layout.dialog_loading);
		waitingAlert.setCancelable(false);
		// A touch outside the dialog cancels it, which runs the listener passed in.
		waitingAlert.setCanceledOnTouchOutside(true);
		waitingAlert.setOnCancelListener(_onCancelListener);
		waitingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waitingAlert.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		waitingAlert.getWindow().setAttributes(lp);
		return waitingAlert;
	}
	private LoadingDialog(Context context) {
		super(context);
	}

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setLoadingText(String text) {
		// Null or empty text leaves the view as it was, for example still GONE if show() got no
		// message.
		if (text != null && text.length() > 0) {
			findViewById(R.id.view152).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.view152);
			txt.setText(text);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * 显示加载对话框
	 * @param context
	 * @param message
	 * @param cancelable
	 * @param _onCancelListener
	 * @return
	 */
	public static LoadingDialog show(Context context, CharSequence message,
			boolean cancelable, DialogInterface.OnCancelListener _onCancelListener) {
		LoadingDialog dialog = new LoadingDialog(context,R.style.WaitingAlertDialog);
		dialog.setTitle("");
		dialog.setContentView(R.layout.dialog_loading);
		// An empty or null message hides the text view with GONE, so it takes no space under the
		// spinner area.
		if (message == null || message.length() == 0) {
			dialog.findViewById(R.id.view152).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) dialog.findViewById(R.id.view152);
			txt.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(_onCancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		// The dialog is already visible on return, so the caller owns it and must dismiss it.
		dialog.show();
		return dialog;
	}
}
