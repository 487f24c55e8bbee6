/*
 * Captures a view's current drawing into a new ARGB_8888 bitmap sized to the view's width and
 * height at call time.
 */
package com.bralalin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {
	
	public static Bitmap getViewCache(View v)
		{
        Bitmap output = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.buildDrawingCache();
        Canvas canvas = new Canvas(output);
        v.draw(canvas);
        return output;
		}

}
