/*
 * Stand-in for the FFmpeg for Android library, which no registry serves. Instead of a binary
 * shipped in the app it runs the machine's ffmpeg (Debian's package), with the same calls: one
 * command at a time, in the background, its output and result handed to the handler on the main
 * thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class FFmpeg {
    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;

    private volatile boolean running;

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks that ffmpeg runs here: onStart, then onSuccess or onFailure, then onFinish.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Unlike the library, which throws FFmpegNotSupportedException on a CPU it has no binary
        // for, this never throws. A missing or failing ffmpeg gives onFailure.
        handler.onStart();
        boolean loaded;
        try {
            loaded = run(Arrays.asList(BINARY, "-version"), line -> { }) == 0;
        } catch (IOException | InterruptedException e) {
            loaded = false;
        }
        if (loaded) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Runs ffmpeg with args in the background: onStart, onProgress for each line it prints, then
     * onSuccess or onFailure with all of its output by its exit status, then onFinish.
     */
    public void execute(String[] args, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            running = true;
        }
        final List<String> command = new ArrayList<String>();
        command.add(BINARY);
        command.addAll(Arrays.asList(args));
        new Thread(() -> {
            post(handler::onStart);
            StringBuilder output = new StringBuilder();
            int status;
            try {
                status = run(command, line -> {
                    output.append(line).append('\n');
                    post(() -> handler.onProgress(line));
                });
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage());
                status = -1;
            }
            running = false;
            String result = output.toString();
            post(status == 0 ? () -> handler.onSuccess(result) : () -> handler.onFailure(result));
            post(handler::onFinish);
        }, "ffmpeg").start();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * Runs the command with its output and errors merged, handing each line to onLine. Returns the
     * exit status.
     */
    private static int run(List<String> command, Consumer<String> onLine) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            onLine.accept(line);
        }
        return process.waitFor();
    }
}
