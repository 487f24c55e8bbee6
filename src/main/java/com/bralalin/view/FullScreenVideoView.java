/*
 * Measures a VideoView in one of three ways. An explicit size from setSize wins when both values
 * are positive. Otherwise, with ratio-keeping on, the height is scaled to the spec width using the
 * superclass's measured aspect; with it off, the view takes the spec size. Both setters relayout
 * only when a value changes.
 */
package com.bralalin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Videoview播放的时候自适应屏幕使用
 */
public class FullScreenVideoView extends VideoView {

	boolean keepRatio = true;
	int viewWidth = 0;
	int viewHeight = 0;

	public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FullScreenVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullScreenVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (viewWidth > 0 && viewHeight > 0) {
			// 如果存在这个width
			setMeasuredDimension(viewWidth, viewHeight);
		} else if (keepRatio) {
			// Example: the superclass measured 320x180 and the spec width is 640, so the height is
			// 180 * 640 / 320 = 360, multiplied before the integer division.
			int width = MeasureSpec.getSize(widthMeasureSpec);

			// A measured width of 0 gives no ratio, so the measured height stays.
			int height = getMeasuredWidth() == 0 ? getMeasuredHeight() : getMeasuredHeight() * width / getMeasuredWidth();

			setMeasuredDimension(width, height);
		} else {
			// 不保持比例的情况下 直接使用spec的大小
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	public void setSize(int width, int height) {
		// Passing 0 for either value turns the explicit size off and falls back to ratio or spec
		// sizing.
		if (width != viewWidth || height != viewHeight) {
			viewWidth = width;
			viewHeight = height;
			requestLayout();
			invalidate();
		}
	}

	public void keepRatio(boolean keep) {
		if (keepRatio != keep) {
			keepRatio = keep;
			requestLayout();
			invalidate();
		}
	}
}
