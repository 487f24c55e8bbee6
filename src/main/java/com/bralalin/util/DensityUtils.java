/*
 * Converts between dp or sp and pixels with the application's density factors; adding 0.5 before
 * truncation rounds positive values to nearest, so 10dp at density 1.5 gives 15.
 */
package com.bralalin.util;

import com.bralalin.timecamera.MyApplication;

public class DensityUtils {
	public static int dp2px(float dpValue) {
		return (int)(MyApplication.screenDensity * dpValue + 0.5f);
	}
	
	public static int px2dip(float pxValue) {
		return (int)(pxValue / MyApplication.screenDensity + 0.5f);
	}
	
	public static int px2sp(float pxValue) {
		return (int) (pxValue / MyApplication.scaledScreenDensity + 0.5f);
	}

	public static int sp2px(float spValue) {
		return (int) (MyApplication.scaledScreenDensity * spValue + 0.5f);
	}
}
