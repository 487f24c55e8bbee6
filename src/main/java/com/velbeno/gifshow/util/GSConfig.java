/*
 * Derives capture sizes and device capability flags, computing each one on its first call and
 * caching it in a static boxed field where null means not yet computed. Big picture mode chooses
 * between the large and small video sizes. It is false when the RAM total shifted right by 20
 * falls below 700, and otherwise it needs a screen of at least 480×854 pixels. MAX_SIZE is fixed
 * while the class initializes, so the first use of GSConfig already reads RAM and display metrics
 * and needs the application context to be ready.
 */
package com.velbeno.gifshow.util;

import android.os.Build;
import android.util.DisplayMetrics;

import com.bralalin.timecamera.MyApplication;
import com.velbeno.gifshow.media.MediaUtility;

public class GSConfig {

    private static final int MAX_PICTURE_SIZE = 1080;
    private static final int VIDEO_WIDTH = 480;
    private static final int VIDEO_HEIGHT = 640;
    private static final int VIDEO_WIDTH_SMALL = 240;
    private static final int VIDEO_HEIGHT_SMALL = 320;
    private static final int MAX_PREVIEW_SIZE = 1600; // max long side of
    // preview in
    // picture mode

    public static final int VIDEO_DELAY = 50;

    /**
     * Holds 640 in big picture mode and 320 otherwise, and it never changes after the class loads.
     */
    public static final int MAX_SIZE = getVideoHeight();

    private static Boolean sBigPictureMode = null;
    private static Boolean sMediaCodecUseable = null;
    private static Integer sMaxPreviewSizeForPicture = null;
    private static Integer sMaxPreviewSizeForVideo = null;

    private GSConfig() {
        /* cannot be instantiated */
    }

    public static int getMaxPictureSize() {
        return MAX_PICTURE_SIZE;
    }

    public static boolean canBigPictureMode() {
        if (sBigPictureMode == null) {
            // Shifting right by 20 divides by 1,048,576, so a total of 512 << 20 gives 512, which
            // is below 700, and the display is never read.
            if ((SystemUtil.getRamTotalSize() >> 20) < 700) {
                sBigPictureMode = false;
            } else {
                DisplayMetrics dm = MyApplication.getAppContext()
                        .getResources().getDisplayMetrics();
                // A 720×1280 screen has 921,600 pixels, which is at least 480×854 = 409,920, so
                // big mode turns on.
                sBigPictureMode = dm.widthPixels * dm.heightPixels >= 480 * 854;
            }
        }
        return sBigPictureMode;
    }

    public static int getVideoWidth() {
        return canBigPictureMode() ? VIDEO_WIDTH : VIDEO_WIDTH_SMALL;
    }

    public static int getVideoHeight() {
        return canBigPictureMode() ? VIDEO_HEIGHT : VIDEO_HEIGHT_SMALL;
    }

    public static int getMaxCameraPreviewSizeForPicture() {
        if (sMaxPreviewSizeForPicture == null) {
            DisplayMetrics dm = MyApplication.getAppContext().getResources()
                    .getDisplayMetrics();
            // Takes the long screen side capped at 1600: a 1080×1920 display gives 1600 and a
            // 720×1280 one gives 1280.
            sMaxPreviewSizeForPicture = Math.min(MAX_PREVIEW_SIZE,
                    Math.max(dm.widthPixels, dm.heightPixels));
        }
        return sMaxPreviewSizeForPicture;
    }

    public static int getMaxCameraPreviewSizeForVideo() {
        if (sMaxPreviewSizeForVideo == null) {
            sMaxPreviewSizeForVideo = VIDEO_HEIGHT;
        }
        return sMaxPreviewSizeForVideo;
    }

    public static boolean isMediaCodecUseable() {
        if (sMediaCodecUseable == null) {
            // Needs API 18 or later, and the short-circuit skips the webm check on older devices.
            sMediaCodecUseable = Build.VERSION.SDK_INT >= 18
                    && MediaUtility.isSupportWebm();
        }
        return sMediaCodecUseable;
    }
}
