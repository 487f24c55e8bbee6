/*
 * Stand-in for the FFmpeg for Android library, which no registry serves: thrown by
 * FFmpeg.execute while a command still runs.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
