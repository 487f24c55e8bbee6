/*
 * Common contract for output builders: a fixed size and delay, frames and audio samples given as
 * byte arrays, then finish or cancel to end the build.
 */
package com.velbeno.gifshow.media.builder;

import java.io.IOException;

public interface FileBuilder {
	int getWidth();
	int getHeight();
	int getDelay();
	boolean addVideo(byte[] data, int length, int format, int width, int height, int rotation, boolean frontCamera);
	boolean addAudio(byte[] data, int length, int bitsPerSample, int channels, int hertz);
	void finish() throws IOException;
	void cancel();
}
