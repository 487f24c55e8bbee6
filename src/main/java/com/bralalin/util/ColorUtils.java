/*
 * Loads the color-convert native library when the class first initializes and exposes its
 * GL-to-Bitmap pixel conversion.
 */
package com.bralalin.util;

public class ColorUtils {
	static {
		System.loadLibrary("color-convert");
	}
	
	/**
	 * 将GL读取的像素数据转换为Bitmap的像素格式（native实现）
	 */
	public static native void glColorToBitmapColor(int[] gl, int width, int height, int[] pix);

}
