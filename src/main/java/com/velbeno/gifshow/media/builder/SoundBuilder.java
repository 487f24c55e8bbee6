/*
 * An audio-only MP4Builder. The native writer is created without a video track, at the configured
 * video size and with a fixed delay of 50.
 */
package com.velbeno.gifshow.media.builder;

import com.velbeno.gifshow.util.GSConfig;

import java.io.File;
import java.io.IOException;

public class SoundBuilder extends MP4Builder {
	public SoundBuilder(File file, String key) throws IOException {
		super(file, key, GSConfig.getVideoWidth(), GSConfig.getVideoHeight(), 50);
	}

	@Override
	protected boolean hasVideo() {
		return false;
	}

	@Override
	public boolean addVideo(byte[] data, int length, int format, int width, int height, int rotation, boolean frontCamera) {
		return false;
	}

	public boolean addFile(File path, long begin, long end) throws IOException {
		return super.addFile(path, false, true, false, begin, end);
	}

	@Override
	public boolean addFile(File path, boolean video, boolean audio, boolean frameRateOnly, long begin, long end) throws IOException {
		// Video and audio flags are forced to false and true; only frameRateOnly and the range
		// pass through.
		return super.addFile(path, false, true, frameRateOnly, begin, end);
	}

	@Override
	public boolean compose(File bufferFile, File audioFile) throws IOException {
		// Composing from a buffer file is turned off here and always reports false.
		return false;
	}
}
