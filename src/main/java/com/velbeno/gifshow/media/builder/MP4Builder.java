/*
 * Drives a native MP4 writer through an int handle returned by create. Frames, audio samples,
 * whole files, prebuilt buffers and audio mixes are fed in, then finish or cancel closes the
 * handle. A handle of 0 marks the builder closed, and after that every add, compose or mix returns
 * false without calling native code. Each native call runs under the instance lock and then the
 * shared MediaUtility.sNativeLock. Subclasses choose the tracks through hasVideo and hasAudio.
 */
package com.velbeno.gifshow.media.builder;

import android.util.Log;

import com.velbeno.gifshow.media.MediaUtility;
import com.velbeno.gifshow.media.PixelBuffer;

import java.io.File;
import java.io.IOException;

public class MP4Builder implements FileBuilder {
	static {
		System.loadLibrary("core");
	}

	private static native boolean	compose(int id, Object callback, String bufferFile, String audioFile) throws IOException;
	private static native boolean	composeBuffer(int id, Object callback, int fd, String audioFile) throws IOException;
	private static native boolean	addFile(int id, Object callback, String path, boolean video, boolean audio, boolean frameRateOnly, long begin, long end) throws IOException;
	private static native boolean	addAudioMix(int id, Object callback, String fgPath, String bgPath, double ratio) throws IOException;
	private static native int		create(String path, String audioUid, int width, int height, int delay, boolean hasVideo, boolean hasAudio) throws IOException;
	private static native boolean	addVideo(int id, byte[] data, int length, int format, int width, int height, int rotation, boolean frontCamera);
	private static native boolean	addAudio(int id, byte[] data, int length, int bitsPerSample, int channels, int hertz);
	private static native int		getPixelFormat(int id);
	private static native void		finish(int id, boolean cancel) throws IOException;

	/**
	 * Guards mId so that a close cannot race an add on another thread.
	 */
	private final Object			mLock		= new Object();
	private int						mId;
	private int						mWidth;
	private int						mHeight;
	private int						mDelay;
	private int						mPixelFormat;
	private File					mFile;
	/**
	 * Passed to every native call that takes a callback; null when none has been set.
	 */
	private ActionCallbackWrap		mCallback;

	public MP4Builder(File file, String audioUid, int width, int height, int delay) throws IOException {
		// Sizes are rounded down to even, e.g. 481x361 becomes 480x360.
		width -= width % 2;
		height -= height % 2;

		synchronized (mLock) {
			synchronized (MediaUtility.sNativeLock) {
				try {
					// hasVideo and hasAudio are called during construction, so overrides must not
					// rely on subclass fields, which are not yet initialized.
					mId = create(file.getAbsolutePath(), audioUid, width, height, delay, hasVideo(), hasAudio());
				} catch (IOException e) {
					// On failure, retries once with both sizes cut to multiples of 8, e.g. 722x406
					// becomes 720x400. If both already were multiples of 8 nothing would change,
					// so the error is rethrown. A failing retry propagates its own exception.
					if (width % 8 == 0 && height % 8 == 0)
						throw e;
					width -= width % 8;
					height -= height % 8;
					mId = create(file.getAbsolutePath(), audioUid, width, height, delay, hasVideo(), hasAudio());
				}
				// Read once while the handle is fresh, then cached for getPixelFormat.
				int format = getPixelFormat(mId);
				mPixelFormat = format;
			}
		}

		mFile = file;
		mWidth = width;
		mHeight = height;
		mDelay = delay;
		// Only a warning: sizes that are even but not multiples of 8 are kept when the first
		// create succeeded.
		if (width % 8 != 0 || height % 8 != 0) {
			Log.w("@", "Width/Height(" + width + "/" + height + ") is not 8x !!!");
		}
	}

	public void setOnActionCallback(OnBuildCallback callback) {
		mCallback = callback == null ? null : (new ActionCallbackWrap(callback));
	}

	public int getPixelFormat() {
		return mPixelFormat;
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
		boolean result = false;
		synchronized (mLock) {
			if (mId != 0) {
				synchronized (MediaUtility.sNativeLock) {
					result = addVideo(mId, data, length, format, width, height, rotation, frontCamera);
				}
			}
		}
		return result;
	}

	@Override
	public boolean addAudio(byte[] data, int length, int bitsPerSample, int channels, int hertz) {
		boolean result = false;
		synchronized (mLock) {
			if (mId != 0) {
				synchronized (MediaUtility.sNativeLock) {
					result = addAudio(mId, data, length, bitsPerSample, channels, hertz);
				}
			}
		}
		return result;
	}

	public boolean addFile(File path, boolean video, boolean audio, boolean frameRateOnly, long begin, long end) throws IOException {
		boolean result = false;
		synchronized (mLock) {
			if (mId != 0) {
				synchronized (MediaUtility.sNativeLock) {
					result = addFile(mId, mCallback, path.getAbsolutePath(), video, audio, frameRateOnly, begin, end);
				}
			}
		}
		return result;
	}

	public boolean compose(File bufferFile, File audioFile) throws IOException {
		boolean result = false;
		synchronized (mLock) {
			if (mId != 0) {
				synchronized (MediaUtility.sNativeLock) {
					result = compose(mId, mCallback, bufferFile.getAbsolutePath(), audioFile == null ? null : audioFile.getAbsolutePath());
				}
			}
		}
		return result;
	}

	public boolean compose(PixelBuffer buffer, File audioFile) throws IOException {
		boolean result = false;
		synchronized (mLock) {
			if (mId != 0) {
				// The buffer's monitor is taken after the instance lock and before the native lock
				// while native code reads the buffer through its descriptor.
				synchronized (buffer) {
					synchronized (MediaUtility.sNativeLock) {
						result = composeBuffer(mId, mCallback, buffer.getFd(), audioFile == null ? null : audioFile.getAbsolutePath());
					}
				}
			}
		}
		return result;
	}

	public boolean mix(File fg, File bg, double ratio) throws IOException {
		boolean result = false;
		synchronized (mLock) {
			if (mId != 0) {
				synchronized (MediaUtility.sNativeLock) {
					result = addAudioMix(mId, mCallback, fg.getAbsolutePath(), bg.getAbsolutePath(), ratio);
				}
			}
		}
		return result;
	}

	@Override
	public void finish() throws IOException {
		synchronized (mLock) {
			if (mId != 0) {
				try {
					synchronized (MediaUtility.sNativeLock) {
						finish(mId, false);
					}
				}
				finally {
					// Cleared even when the native finish throws, so the handle is never finished
					// twice.
					mId = 0;
				}
			}
		}
	}

	@Override
	public void cancel() {
		synchronized (mLock) {
			if (mId != 0) {
				try {
					synchronized (MediaUtility.sNativeLock) {
						// Passes true as the cancel flag. Any Throwable is swallowed, so cancel,
						// which also runs from finalize, never throws.
						finish(mId, true);
					}
				}
				catch (Throwable e) {
					// failures while cancelling are ignored
				}
				finally {
					mId = 0;
				}
			}
		}
	}

	public File getOutput() {
		return mFile;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Releases the native handle of a builder that was neither finished nor cancelled;
			// after either of those, mId is 0 and this does nothing.
			cancel();
		}
		finally {
			super.finalize();
		}
	}

	protected boolean hasVideo() {
		return true;
	}

	protected boolean hasAudio() {
		return true;
	}

	/**
	 * Adapts the native progress call to OnBuildCallback. It drops status, passes this builder,
	 * and hands the boolean result back to the native caller.
	 */
	class ActionCallbackWrap {
		OnBuildCallback	_callback;

		ActionCallbackWrap(OnBuildCallback callback) {
			_callback = callback;
		}

		boolean onActionCallback(int status, long bytesProcessed, long bytesTotal) {
			return _callback.onBuildProgress(MP4Builder.this, bytesProcessed, bytesTotal);
		}
	}
}
