/*
 * Draws a crop window between two pixel positions over a faded background and lets the user drag
 * either edge. A touch down picks the edge within 20 pixels of the finger; each move then shifts
 * that edge by the finger's delta, keeping the window between MIN_WIDTH and maxWindowWidth. Every
 * accepted move reports both edges to the listener as fractions of the view width. Positions can
 * also be set from outside, which only redraws and does not notify the listener.
 */
package com.bralalin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bralalin.timecamera.R;

/**
 * 显示 截取窗口 提供拖动
 *
 */
public class CropVideoWindowView extends View {

	// 最小的窗口宽度
	static final int MIN_WIDTH = 34;
	// border的宽度
	static final int BORDER_WIDTH = 14;
	// 当前操作的对象
	static final int TARGET_NONE = 0;
	static final int TARGET_START_POSITION = 1;
	static final int TARGET_END_POSITION = 2;
	// start和end的位置
	int startPosition;
	int endPosition = 100;

	// 当前拖动的目标
	int currentTarget = TARGET_NONE;

	// 底色
	Drawable fadeBackground;

	Drawable cropWindow;

	// 播放的视频文件
	String videoPath;

	// 监听滑动事件 专注于startPos和endPos的变化
	OnWindowDragListener onWindowDragListener;

	// 记录上次的位置
	float lastPosition;

	// 规定的最大的生效的区域(因为用户的拖动是有底线的 这里规定最大的界线)
	int maxWindowWidth = 300;

	/**
	 * Receives both edge positions divided by the view width, for example 50 and 150 in a
	 * 200-pixel view arrive as 0.25 and 0.75.
	 */
	public interface OnWindowDragListener {
		public void onDrag(CropVideoWindowView view, float startRadio,
						   float endRatio);
	}

	public CropVideoWindowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CropVideoWindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CropVideoWindowView(Context context) {
		super(context);
		init(context);
	}

	void init(Context context) {
		// Clears the will-not-draw flag so onDraw runs for this view.
		setWillNotDraw(false);

		fadeBackground = getResources().getDrawable(R.drawable.crop_window_bg);
		cropWindow = getResources().getDrawable(R.drawable.crop_window);

	}

	public void setMaxWindowWidth(int width) {
		maxWindowWidth = width;
		// 如果width是相当大的
		if (getWidth() > 0 && getWidth() < maxWindowWidth) {
			maxWindowWidth = getWidth();
		}
	}

	public void setStartPosition(int pos) {
		startPosition = pos;
		invalidate();
	}

	public void setEndPosition(int pos) {
		endPosition = pos;
		// Same rule as setMaxWindowWidth: the clamp to the view width only applies once the view
		// has been laid out.
		if (getWidth() > 0 && pos > getWidth()) {
			endPosition = getWidth();
		}
		invalidate();
	}

	public void setOnWindowDragListener(OnWindowDragListener l) {
		onWindowDragListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The faded background covers the area left of start and right of end; the crop drawable
		// fills the gap between them.
		fadeBackground.setBounds(0, 0, startPosition, getHeight());
		fadeBackground.draw(canvas);

		fadeBackground.setBounds(endPosition, 0, getWidth(), getHeight());
		fadeBackground.draw(canvas);

		// 绘制中间的窗口 我们要控制窗口在一定的大小限制以内
		cropWindow.setBounds(startPosition, 0, endPosition, getHeight());
		cropWindow.draw(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			currentTarget = TARGET_NONE;
			lastPosition = event.getX();
			// Hit testing only runs while start lies left of end; otherwise the touch selects
			// nothing and later moves are ignored.
			if (startPosition < endPosition) {
				// 判断当前点击的位置
				if (hitPosition(startPosition - 20, 40,
						event.getX())) {
					currentTarget = TARGET_START_POSITION;
				} else if (hitPosition(endPosition - 20, 40,
						event.getX())) {
					currentTarget = TARGET_END_POSITION;
				}
			}
			Log.d("camera", "target:" + currentTarget);
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentTarget != TARGET_NONE) {
				float dx = event.getX() - lastPosition;
				if (currentTarget == TARGET_START_POSITION) {
					// Moving start left widens the window, so it stops once the width reaches
					// maxWindowWidth; moving right narrows it, so it stops at MIN_WIDTH.
					if ((dx < 0 && endPosition - startPosition >= maxWindowWidth)
							|| (dx > 0 && endPosition - startPosition <= MIN_WIDTH)) {
						// Breaking here skips updating lastPosition, so the next move measures its
						// delta from the last accepted point.
						break;
					}
					// The compound assignment narrows the float sum back to int, dropping the
					// fraction.
					startPosition += dx;
					if (startPosition < 0) {
						startPosition = 0;
					}
					performDrag();
				} else if (currentTarget == TARGET_END_POSITION) {
					// Mirror of the start rule: moving end left narrows the window, moving it
					// right widens it.
					if ((dx < 0 && endPosition - startPosition <= MIN_WIDTH)
							|| (dx > 0 && endPosition - startPosition >= maxWindowWidth)) {
						break;
					}
					endPosition += dx;
					if (endPosition > getWidth()) {
						endPosition = getWidth();
					}
					performDrag();
				}
				lastPosition = event.getX();
				this.invalidate();
			}
			break;
		default:
			break;
		}
		// Returning true for every event keeps the move events coming after a down.
		return true;
	}

	boolean hitPosition(int position, int totalWidth, float pos) {
		return (pos >= position) && (pos <= (position + totalWidth));
	}

	void performDrag() {
		if (onWindowDragListener != null) {
			// The cast to float happens before dividing, so the ratio keeps its fraction instead
			// of truncating to 0.
			onWindowDragListener.onDrag(this,
					(float) startPosition / getWidth(), (float) endPosition
							/ getWidth());
		}
	}
}
