/*
 * Writes an MP4 through a MediaCodecEncoder that is fed Bitmaps via addVideo(Bitmap). finish and
 * cancel go straight to the encoder, and the stored size and delay only answer the getters.
 */
package com.velbeno.gifshow.media.builder;

import android.graphics.Bitmap;
import android.util.Log;

import com.velbeno.gifshow.media.recorder.MediaCodecEncoder;

import java.io.File;
import java.io.IOException;

public class Mp4MediaCodecBuilder  implements FileBuilder {
	private MediaCodecEncoder		mEncoder;
	private File					mFile;
	private int						mWidth;
	private int						mHeight;
	private int						mDelay;

	public Mp4MediaCodecBuilder(File file, String audioUid, String audioKey, int width, int height, int delay) throws IOException {
		mEncoder = new MediaCodecEncoder(file.getAbsolutePath(), audioUid, width, height, delay);
		mFile = file;
		mWidth = width;
		mHeight = height;
		mDelay = delay;
		if (width % 8 != 0 || height % 8 != 0) {
			Log.w("@", "Width/Height(" + width + "/" + height + ") is not 8x !!!");
		}
	}

	public void addVideo(Bitmap bm) throws IOException {
		mEncoder.addFrame(bm);
	}

	@Override
	public boolean addVideo(byte[] data, int length, int format, int width, int height, int rotation,  boolean frontCamera) {
		return false;
	}

	@Override
	public boolean addAudio(byte[] data, int length, int bitsPerSample, int channels, int hertz) {
		// Audio cannot be added through this builder; callers get an unchecked exception.
		throw new UnsupportedOperationException("addAudio");
	}

	@Override
	public void finish() throws IOException {
		mEncoder.finish();
	}

	@Override
	public void cancel() {
		mEncoder.cancel();
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public int getDelay() {
		return mDelay;
	}

	public File getOutput() {
		return mFile;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			cancel();
		}
		finally {
			super.finalize();
		}
	}
}
