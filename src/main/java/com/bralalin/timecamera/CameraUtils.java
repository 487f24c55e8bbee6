package com.bralalin.timecamera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

	/**
	 * The supported size equal to width x height, else the one nearest to it (the smallest sum of
	 * the width and height differences).
	 */
	public static Camera.Size getPreferPreviewSize(int width, int height, List<Camera.Size> sizes) {
		// Null when sizes is empty. On a tie the earlier size wins, since only a strictly smaller
		// distance replaces it. Example: for 1280x720, a 1280x768 size scores 48.
		Camera.Size prefer = null;
		int minDistance = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
			if (distance < minDistance) {
				minDistance = distance;
				prefer = size;
			}
		}
		return prefer;
	}
}
