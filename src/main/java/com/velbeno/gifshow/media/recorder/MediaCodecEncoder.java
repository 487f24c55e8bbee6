/*
 * Turns a series of Bitmaps into an MP4 file. The constructor configures and starts the H.264
 * encoder and creates the muxer. Each addFrame converts one bitmap to NV12, queues it with a
 * timestamp of frame index times delay, and moves any finished output into the muxer. The muxer
 * starts only when the encoder reports its output format, and that is also when the optional audio
 * track is added. finish ends the stream, waits for the last buffer, copies the audio and releases
 * everything; cancel releases and deletes the file.
 */
package com.velbeno.gifshow.media.recorder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes Bitmaps as H.264 frames of delay ms each into an MP4 through MediaMuxer; the audio track
 * of audioPath, when given, is copied into the same file.
 */
public class MediaCodecEncoder {
	private static final String MIME_TYPE = "video/avc";
	private static final int BIT_RATE = 2000000;
	private static final int IFRAME_INTERVAL = 1;
	/**
	 * Each poll of the encoder's output waits at most 10 ms (10000 µs).
	 */
	private static final long TIMEOUT_US = 10000;

	private final String mPath;
	private final String mAudioPath;
	private final int mWidth;
	private final int mHeight;
	private final int mDelay;
	private final MediaCodec mCodec;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private final MediaMuxer mMuxer;
	private MediaExtractor mExtractor;
	private int mVideoTrack = -1;
	private int mAudioTrack = -1;
	private boolean mMuxerStarted;
	private int mFrameCount;
	private boolean mReleased;
	/**
	 * Allocated on the first frame and reused for every later frame, so toYuv returns the same
	 * array each time.
	 */
	private int[] mPixels;
	private byte[] mYuv;

	public MediaCodecEncoder(String path, String audioPath, int width, int height, int delay) throws IOException {
		mPath = path;
		mAudioPath = audioPath;
		mWidth = width;
		mHeight = height;
		mDelay = delay;
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		// The frame rate is a hint derived from delay: 40 ms gives 25 fps, and 2000 ms would give
		// 0, which Math.max raises to 1.
		format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, 1000 / delay));
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mCodec.start();
		// MediaMuxer creates the output file here, which is why cancel deletes it even when no
		// frame was written.
		mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Encodes the bitmap, scaled to the encoder's size, as the next frame.
	 */
	public void addFrame(Bitmap bitmap) throws IOException {
		// A bitmap of any other size is scaled to the configured size, so that getPixels in toYuv
		// always reads exactly mWidth by mHeight pixels.
		if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
		}
		// Timestamps are in microseconds: with delay 40, frame 3 is shown at 3 * 40 * 1000 =
		// 120000 µs.
		queueInput(toYuv(bitmap), (long) mFrameCount * mDelay * 1000, 0);
		mFrameCount++;
		drain(false);
	}

	/**
	 * YUV 4:2:0 semi-planar (NV12): the Y plane, then interleaved U and V at half resolution.
	 */
	private byte[] toYuv(Bitmap bitmap) {
		if (mPixels == null) {
			mPixels = new int[mWidth * mHeight];
			// NV12 needs one luma byte per pixel plus half as many chroma bytes; for 640x480 that
			// is 307200 + 153600 = 460800 bytes.
			mYuv = new byte[mWidth * mHeight * 3 / 2];
		}
		bitmap.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		int uv = mWidth * mHeight;
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				int argb = mPixels[y * mWidth + x];
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = argb & 0xff;
				// BT.601 limited-range luma in integer arithmetic: white (255,255,255) gives
				// (56100 + 128 >> 8) + 16 = 235, and black gives 16.
				mYuv[y * mWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// Each 2x2 block takes U and V from its top-left pixel only, written as a U,V pair
				// after the Y plane; the bound check keeps the pair inside the array.
				if ((y & 1) == 0 && (x & 1) == 0 && uv + 1 < mYuv.length) {
					mYuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					mYuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		return mYuv;
	}

	private void queueInput(byte[] data, long presentationTimeUs, int flags) {
		// A timeout of -1 blocks until the encoder frees an input buffer.
		int index = mCodec.dequeueInputBuffer(-1);
		ByteBuffer input = mCodec.getInputBuffers()[index];
		input.clear();
		int length = 0;
		// finish passes null, which queues an empty buffer that carries only the end-of-stream
		// flag.
		if (data != null) {
			input.put(data);
			length = data.length;
		}
		mCodec.queueInputBuffer(index, 0, length, presentationTimeUs, flags);
	}

	/**
	 * Moves the encoded frames into the muxer; at the end of the stream it waits for the last one.
	 */
	private void drain(boolean endOfStream) throws IOException {
		while (true) {
			int index = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
			// Between frames an empty poll returns so the caller can queue more input; at end of
			// stream the loop keeps polling until the flagged buffer arrives.
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					return;
				}
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				startMuxer(mCodec.getOutputFormat());
			} else if (index >= 0) {
				ByteBuffer data = mCodec.getOutputBuffers()[index];
				// Codec config data reaches the muxer through the output format, so it is not
				// written as a sample.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					mBufferInfo.size = 0;
				}
				// Output is written only after startMuxer has added the video track.
				if (mBufferInfo.size != 0 && mMuxerStarted) {
					data.position(mBufferInfo.offset);
					data.limit(mBufferInfo.offset + mBufferInfo.size);
					mMuxer.writeSampleData(mVideoTrack, data, mBufferInfo);
				}
				mCodec.releaseOutputBuffer(index, false);
				// The end-of-stream buffer is still released before returning, so the encoder is
				// not left holding it.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			}
		}
	}

	/**
	 * Every track must be added before the muxer starts, so the audio track joins here.
	 */
	private void startMuxer(MediaFormat videoFormat) throws IOException {
		mVideoTrack = mMuxer.addTrack(videoFormat);
		if (mAudioPath != null) {
			mExtractor = new MediaExtractor();
			mExtractor.setDataSource(mAudioPath);
			// Only the first track whose MIME type starts with "audio/" is used; when none does,
			// mAudioTrack stays -1 and finish skips copyAudio.
			for (int i = 0; i < mExtractor.getTrackCount(); i++) {
				MediaFormat format = mExtractor.getTrackFormat(i);
				if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
					mExtractor.selectTrack(i);
					mAudioTrack = mMuxer.addTrack(format);
					break;
				}
			}
		}
		// After start no more tracks can be added, so the audio track has to be in place by now.
		mMuxer.start();
		mMuxerStarted = true;
	}

	private void copyAudio() {
		ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (true) {
			info.offset = 0;
			info.size = mExtractor.readSampleData(buffer, 0);
			// readSampleData returns a negative size once the selected track has no more samples.
			if (info.size < 0) {
				break;
			}
			info.presentationTimeUs = mExtractor.getSampleTime();
			info.flags = mExtractor.getSampleFlags();
			mMuxer.writeSampleData(mAudioTrack, buffer, info);
			mExtractor.advance();
		}
	}

	/**
	 * Ends the stream and completes the file.
	 */
	public void finish() throws IOException {
		// The end-of-stream buffer is stamped one frame after the last one, matching the spacing
		// of addFrame.
		queueInput(null, (long) mFrameCount * mDelay * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		drain(true);
		if (mMuxerStarted && mAudioTrack >= 0) {
			copyAudio();
		}
		release();
	}

	/**
	 * Stops encoding and deletes the file; a finished file is kept.
	 */
	public void cancel() {
		// release returns true only on its first call, so a file already completed by finish is
		// not deleted.
		if (release()) {
			new File(mPath).delete();
		}
	}

	/**
	 * False when already released.
	 */
	private boolean release() {
		if (mReleased) {
			return false;
		}
		// The flag is set before the calls that may throw, so a release that fails midway is still
		// never repeated.
		mReleased = true;
		try {
			mCodec.stop();
			mCodec.release();
			if (mMuxerStarted) {
				mMuxer.stop();
			}
			mMuxer.release();
			if (mExtractor != null) {
				mExtractor.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return true;
	}
}
