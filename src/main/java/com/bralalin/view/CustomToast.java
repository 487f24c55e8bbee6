/*
 * Shows a toast with a custom vertical layout: a success or failure icon above white centred text
 * on a dialog-style background. The minimum size, text padding and maximum text width come from
 * dimension resources. Both string methods build the same layout, and the resource-id overload
 * looks the string up and delegates. All views are created with the application instance as
 * context, so MyApplication.instance must be non-null before any call.
 */
package com.bralalin.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalin.timecamera.MyApplication;
import com.bralalin.timecamera.R;

public class CustomToast {

	/**
	 * Builds the same view as showToast(String, boolean, boolean); the two bodies set every
	 * property alike.
	 */
	public static void showToastBlack(String message, boolean isSucceed,
			boolean isLong) {
		Context c = MyApplication.instance;
		ImageView logo = new ImageView(c);
		TextView tv = new TextView(c);
		LinearLayout lay = new LinearLayout(c);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setBackgroundResource(R.drawable.loading_dialog_bg);
		// Minimum height and width keep short messages from shrinking the background below the
		// resource sizes.
		lay.setMinimumHeight(MyApplication.instance.getResources()
				.getDimensionPixelSize(R.dimen.toast_min_height));
		lay.setMinimumWidth(MyApplication.instance.getResources()
				.getDimensionPixelSize(R.dimen.toast_min_width));
		// Only left and right padding are set, so the text sits directly under the icon.
		tv.setPadding(
				MyApplication.instance.getResources().getDimensionPixelSize(
						R.dimen.toast_text_padding),
				0,
				MyApplication.instance.getResources().getDimensionPixelSize(
						R.dimen.toast_text_padding), 0);
		tv.setText(message);

		tv.setMaxWidth(MyApplication.instance.getResources()
				.getDimensionPixelSize(R.dimen.toast_text_width));

		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		Toast toast;
		if (isLong) {
			// makeText only supplies the duration here; its default view is replaced by setView
			// below, so the message appears through tv.
			toast = Toast.makeText(c, tv.getText(), Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(c, tv.getText(), Toast.LENGTH_SHORT);
		}

		if (isSucceed) {
			logo.setImageResource(R.drawable.toast_succeed);
		} else {
			logo.setImageResource(R.drawable.toast_fail);
		}
		// Adding the icon first puts it above the text in the vertical layout.
		lay.addView(logo);
		lay.addView(tv);
		toast.setView(lay);
		// Only vertical centring is requested, with zero x and y offsets.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	public static void showToast(String msg, boolean isSucceed, boolean isLong) {

		Context c = MyApplication.instance;
		ImageView logo = new ImageView(c);
		TextView tv = new TextView(c);
		LinearLayout lay = new LinearLayout(c);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setBackgroundResource(R.drawable.loading_dialog_bg);
		lay.setMinimumHeight(MyApplication.instance.getResources()
				.getDimensionPixelSize(R.dimen.toast_min_height));
		lay.setMinimumWidth(MyApplication.instance.getResources()
				.getDimensionPixelSize(R.dimen.toast_min_width));
		tv.setPadding(
				MyApplication.instance.getResources().getDimensionPixelSize(
						R.dimen.toast_text_padding),
				0,
				MyApplication.instance.getResources().getDimensionPixelSize(
						R.dimen.toast_text_padding), 0);
		tv.setText(msg);
		tv.setMaxWidth(MyApplication.instance.getResources()
				.getDimensionPixelSize(R.dimen.toast_text_width));
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		Toast toast;
		// isLong picks LENGTH_LONG, otherwise LENGTH_SHORT.
		if (isLong) {
			toast = Toast.makeText(c, tv.getText(), Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(c, tv.getText(), Toast.LENGTH_SHORT);
		}

		if (isSucceed) {
			logo.setImageResource(R.drawable.toast_succeed);
		} else {
			logo.setImageResource(R.drawable.toast_fail);
		}
		lay.addView(logo);
		lay.addView(tv);
		toast.setView(lay);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	public static void showToast(int resId, boolean isSucceed, boolean isLong) {
		// getString throws Resources.NotFoundException when resId names no string.
		String msg = MyApplication.instance.getResources().getString(resId);
		showToast(msg, isSucceed, isLong);
	}
}
