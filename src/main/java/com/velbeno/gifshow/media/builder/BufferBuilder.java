/*
 * Collects camera frames into a native pixel buffer and audio into a SoundBuilder. On finish it
 * encodes the audio, saves the frames to the buffer file and frees the buffer. Reads of the buffer
 * are guarded by locking on the buffer object itself.
 */
package com.velbeno.gifshow.media.builder;

import android.graphics.Bitmap;

import com.velbeno.gifshow.media.NativeBuffer;
import com.velbeno.gifshow.media.PixelBuffer;

import java.io.File;
import java.io.IOException;

public class BufferBuilder implements FileBuilder {
	private SoundBuilder		mAudioEncoder;
	private PixelBuffer			mVideoBuffer;
	private File				mBufferFile;
	/**
	 * Stays -1 until finish takes a snapshot of the frame count, so the count can still be read
	 * after the buffer is closed.
	 */
	private int					mCountBuffered	= -1;
	private int					mWidth;
	private int					mHeight;
	private int					mDelay;

	public BufferBuilder(File bufferFile, File audioFile, String audioKey, int format, int width, int height, int delay, int limit) throws IOException {
		mAudioEncoder = new SoundBuilder(audioFile, null);
		mVideoBuffer = new NativeBuffer(format, width, height, limit);
		mBufferFile = bufferFile;
		mWidth = width;
		mHeight = height;
		mDelay = delay;
	}

	/**
	 * Copies the newest frame into bm; an empty buffer gives false and leaves bm untouched.
	 */
	public boolean getLast(Bitmap bm) {
		synchronized (mVideoBuffer) {
			return mVideoBuffer.getCount() > 0 && mVideoBuffer.getBitmap(mVideoBuffer.getCount() - 1, bm);
		}
	}

	public File getVideoBuffer() {
		return mBufferFile;
	}

	public File getAudioFile() {
		return mAudioEncoder.getOutput();
	}

	public int getCountBuffered() {
		synchronized (mVideoBuffer) {
			return mCountBuffered >= 0 ? mCountBuffered : mVideoBuffer.getCount();
		}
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

	@Override
	public boolean addVideo(byte[] data, int length, int format, int width, int height, int rotation, boolean frontCamera) {
		return mVideoBuffer.addBuffer(data, length, format, width, height, rotation, frontCamera, 1);
	}

	/**
	 * repeat is passed through to the buffer; the interface overload uses 1.
	 */
	public boolean addVideo(byte[] data, int length, int format, int width, int height, int rotation, boolean frontCamera, int repeat) {
		return mVideoBuffer.addBuffer(data, length, format, width, height, rotation, frontCamera, repeat);
	}

	@Override
	public boolean addAudio(byte[] data, int length, int bitsPerSample, int channels, int hertz) {
		return mAudioEncoder.addAudio(data, length, bitsPerSample, channels, hertz);
	}

	@Override
	public void finish() throws IOException {
		try {
			mAudioEncoder.finish();
			synchronized (mVideoBuffer) {
				// Audio is finished first. The count is taken under the buffer lock before the
				// save, so getCountBuffered moves from the live count to this same number.
				mCountBuffered = mVideoBuffer.getCount();
				mVideoBuffer.save(mBufferFile);
			}
		} finally {
			// closed even when the audio or the save fails, as its pixels are native memory
			mVideoBuffer.close();
		}
	}

	@Override
	public void cancel() {
		mAudioEncoder.cancel();
		mVideoBuffer.close();
	}
}
