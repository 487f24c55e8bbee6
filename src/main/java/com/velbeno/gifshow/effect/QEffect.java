/*
 * Declares native image effects from the "core" library (beauty, blur, mosaic and color matrix),
 * each taking a Bitmap and returning nothing. It also holds a fixed set of 20-float color
 * matrices. getColorMatrixByResourceName picks one by integer index, in the form applyColorMatrix
 * takes. Each matrix follows the row layout of android.graphics.ColorMatrix: every output channel
 * is a weighted sum of R, G, B and A plus a final offset. The last row of every matrix is
 * 0,0,0,1,0, which leaves alpha unchanged.
 */
package com.velbeno.gifshow.effect;

import android.graphics.Bitmap;

public class QEffect {
	
	/**
	 * Values for the mode argument of the blur methods.
	 */
	public static final int BLUR_MODE_RECT = 0;
	public static final int BLUR_MODE_ELLIPSE = 1;

	static {
		// Loads libcore.so when the class is first used; if the library is absent, that first use
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("core");
	}

	public native static void applyBeauty(Bitmap paramBitmap);

	public native static void applyBlur(Bitmap paramBitmap, int x, int y,
			int width, int height, int mode, int blur);

	public native static void applyBlurAll(Bitmap paramBitmap,
			int[] pixelsB, int mode, int blur);

	public native static void applyBlurReverse(Bitmap paramBitmap, int x,
			int y, int width, int height, int mode, int blur);

	public native static void applyColorMatrix(Bitmap paramBitmap,
			float[] matrix);

	public native static void applyMosaic(Bitmap paramBitmap, int x,
			int y, int width, int height, int mode);

	public native static void applyMosaicAll(Bitmap paramBitmap,
			int[] pixels, int mode);
	
    private static final float[] CM_LOMO = {
            1.2810489f, -0.36971736f, 0.2086685f, 0, -7.62f,
            -0.06282312f, 1.2803339f, -0.09751075f, 0, -7.62f,
            -0.29795665f, -0.008167964f, 1.4261246f, 0, -7.62f,
            0, 0, 0, 1, 0,
    };
    /**
     * Every output channel gets the same weighted sum 0.299R + 0.587G + 0.114B, so pure red 255
     * becomes about 76 in R, G and B.
     */
    private static final float[] CM_GRAYSCALE = {
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 1, 0,
    };
    /**
     * A fifth-column entry shifts that channel by a constant; here red gains 45 after weighting.
     */
    private static final float[] CM_WENHONG = {
            0.680f, -0.010f, 0.120f, 0, 45.000f,
            0.060f, 0.980f, -0.020f, 0, 0.000f,
            -0.050f, 0.160f, 0.980f, 0, 0.000f,
            0, 0, 0, 1, 0,
    };
    private static final float[] CM_LVHUANG = {
            0.820f, 0.150f, 0.086f, 0, 2.000f,
            0.110f, 0.940f, 0.010f, 0, 2.000f,
            0.050f, 0.240f, 0.277f, 0, 60.000f,
            0, 0, 0, 1, 0,
    };
    private static final float[] CM_LVHONG = {
            0.850f, -0.010f, 0.150f, 0, 20.000f,
            0.070f, 0.960f, -0.030f, 0, 0.000f,
            -0.070f, 0.210f, 0.850f, 0, -15.000f,
            0, 0, 0, 1, 0,
    };
    private static final float[] CM_ABAO = {
            1.030f, 0.040f, -0.310f, 0, 55.000f,
            0.050f, 0.890f, -0.010f, 0, 15.000f,
            -0.010f, 0.410f, 0.890f, 0, -45.000f,
            0, 0, 0, 1, 0,
    };
    private static final float[] CM_NUANHONG = {
            0.850f, -0.010f, 0.150f, 0, 20.000f,
            0.070f, 0.960f, -0.030f, 0, -15.000f,
            -0.070f, 0.210f, 0.850f, 0, -15.000f,
            0, 0, 0, 1, 0,
    };
    private static final float[] CM_DANHUANG = {
            0.870f, 0.160f, 0.020f, 0, 30.000f,
            0.080f, 0.950f, 0.070f, 0, 0.000f,
            0.360f, 0.450f, 0.980f, 0, -140.000f,
            0, 0, 0, 1, 0,
    };
    private static final float[] CM_LANZI = {
            1.02f, 0.16f, 0.02f, 0, -45.000f,
            0.08f, 1.2f, 0.02f, 0, -45.000f,
            0.08f, 0.16f, 1.2f, 0, -15.000f,
            0, 0, 0, 1, 0,
    };
    
    /**
     * Indexes 0 to 8 each map to one matrix, for example 7 to grayscale and 8 to LOMO. Any other
     * value returns null, so callers must check before passing the result on. The shared static
     * array itself is returned, so writing into it would change that filter for every later
     * caller.
     */
    public static float[] getColorMatrixByResourceName(int filterResId) {
        float[] colorMatrix = null;
        switch (filterResId) {
            case 7:
                colorMatrix = CM_GRAYSCALE;
                break;
            case 8:
                colorMatrix = CM_LOMO;
                break;
            case 0:
                colorMatrix = CM_WENHONG;
                break;
            case 1:
                colorMatrix = CM_LVHUANG;
                break;
            case 2:
                colorMatrix = CM_LVHONG;
                break;
            case 3:
                colorMatrix = CM_ABAO;
                break;
            case 4:
                colorMatrix = CM_NUANHONG;
                break;
            case 5:
                colorMatrix = CM_DANHUANG;
                break;
            case 6:
                colorMatrix = CM_LANZI;
                break;
        }
        return colorMatrix;
    }
}
