/*
 * Returns the device's total RAM in bytes, read through ActivityManager's memory info from the
 * application context.
 */
package com.velbeno.gifshow.util;

import android.app.ActivityManager;
import android.content.Context;

import com.bralalin.timecamera.MyApplication;

public class SystemUtil {

	/**
	 * The device's total RAM in bytes.
	 */
	public static long getRamTotalSize() {
		ActivityManager am = (ActivityManager) MyApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.totalMem;
	}
}
