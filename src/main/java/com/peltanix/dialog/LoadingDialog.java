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
	/**
	 * Cannot be cancelled and has no cancel listener. The window is centered and lightly dimmed.
	 */
	public static LoadingDialog createLoadingDialog(Context context) {
		LoadingDialog waittingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);
		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading);
		waittingAlert.setCancelable(false);
		waittingAlert.setOnCancelListener(null);
		// This edits the window's live attributes. The setAttributes call below is what applies
		// them, together with the dim amount.
		waittingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		waittingAlert.getWindow().setAttributes(lp);
		return waittingAlert;
	}

	/**
	 * Touching outside is meant to cancel this dialog, and the listener then runs.
	 * setCanceledOnTouchOutside(true) makes the dialog cancelable again, so it must come after
	 * setCancelable(false).
	 */
	public static LoadingDialog createLoadingDialog(Context context,DialogInterface.OnCancelListener _onCancelListener) {
		LoadingDialog waittingAlert = new LoadingDialog(context,R.style.WaitingAlertDialog);
		waittingAlert.setTitle("");
		waittingAlert.setContentView(R.layout.dialog_loading);
		waittingAlert.setCancelable(false);
		waittingAlert.setCanceledOnTouchOutside(true);
		waittingAlert.setOnCancelListener(_onCancelListener);
		waittingAlert.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waittingAlert.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		waittingAlert.getWindow().setAttributes(lp);
		return waittingAlert;
	}
	private LoadingDialog(Context context) {
		super(context);
	}

	private LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Null or empty text is ignored, so the earlier text stays and the view's visibility is
	 * unchanged.
	 */
	public void setLoadingText(String _str) {
		if (_str != null && _str.length() > 0) {
			findViewById(R.id.view152).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.view152);
			txt.setText(_str);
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
		// With no message the text view is hidden, so only the spinner layout shows.
		if (message == null || message.length() == 0) {
			dialog.findViewById(R.id.view152).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) dialog.findViewById(R.id.view152);
			txt.setText(message);
		}
		// The dialog is shown before it is returned, so callers only need to dismiss it.
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(_onCancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
}
