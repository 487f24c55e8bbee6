/*
 * Draws a row of bitmaps from the left edge, each at its index times its own width, and redraws
 * whenever frames are replaced or appended.
 */
package com.bralalin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 视频帧的view(按照间隔依次连成一排)
 * 
 */
public class LinedVideoFrameView extends View {

	Bitmap[] videoFrames;

	public LinedVideoFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinedVideoFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinedVideoFrameView(Context context) {
		super(context);
	}

	void init(Context context) {
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawVideoFrames(canvas);
	}

	public void setVideoFrames(Bitmap[] frames) {
		videoFrames = frames;
		invalidate();
	}

	/**
	 * A null array starts a one-element array; otherwise every append copies all frames into an
	 * array one slot longer.
	 */
	public void addFrame(Bitmap frame) {
		if (videoFrames == null) {
			videoFrames = new Bitmap[1];
			videoFrames[0] = frame;
		} else {
			Bitmap[] newFrames = new Bitmap[videoFrames.length + 1];
			System.arraycopy(videoFrames, 0, newFrames, 0, videoFrames.length);
			newFrames[videoFrames.length] = frame;
			videoFrames = newFrames;
		}

		invalidate();
	}

	void drawVideoFrames(Canvas canvas) {
		if (videoFrames != null) {
			for (int i = 0; i < videoFrames.length; i++) {
				// Example: frames 80 px wide land at x = 0, 80, 160; the offset uses each frame's
				// own width, so it matches a running total only when all widths are equal.
				canvas.drawBitmap(videoFrames[i], videoFrames[i].getWidth()
						* i, 0, null);
			}
		}
	}
}
