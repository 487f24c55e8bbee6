package com.bralalin.timecamera;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sets the content view from getLayoutRes(), keeps the activity in MyApplication's registry while
 * it lives, and lets the subclass find its views in onInitView().
 */
public abstract class BaseActivity extends Activity {

	protected abstract int getLayoutRes();

	protected abstract void onInitView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutRes());
		MyApplication.instance.addActivity(this);
		// Runs after setContentView, so the subclass's findViewById calls find the inflated
		// layout.
		onInitView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.instance.removeActivity(this);
	}
}
