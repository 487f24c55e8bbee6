/*
 * Stand-in for the FFmpeg for Android library, which no registry serves: the handler of
 * FFmpeg.execute; every call comes on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onStart();

    /** One line that ffmpeg printed. */
    void onProgress(String message);

    /** All that ffmpeg printed, after it exited with status 0. */
    void onSuccess(String message);

    /** All that ffmpeg printed, after it failed. */
    void onFailure(String message);

    void onFinish();
}
