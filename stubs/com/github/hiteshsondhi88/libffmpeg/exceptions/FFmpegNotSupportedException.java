/*
 * Stand-in for the FFmpeg for Android library, which no registry serves: declared by
 * FFmpeg.loadBinary for a device that cannot run ffmpeg.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
