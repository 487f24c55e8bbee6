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
        handler.onStart();
        boolean loaded;
        try {
            loaded = run(Arrays.asList(BINARY, "-version"), null) == 0;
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(handler, Event.START, null);
                StringBuilder output = new StringBuilder();
                int status;
                try {
                    status = FFmpeg.this.run(command, new LineListener(handler, output));
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                    status = -1;
                }
                running = false;
                post(handler, status == 0 ? Event.SUCCESS : Event.FAILURE, output.toString());
                post(handler, Event.FINISH, null);
            }
        }, "ffmpeg").start();
    }

    private enum Event {START, PROGRESS, SUCCESS, FAILURE, FINISH}

    private void post(final FFmpegExecuteResponseHandler handler, final Event event, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case START:
                        handler.onStart();
                        break;
                    case PROGRESS:
                        handler.onProgress(message);
                        break;
                    case SUCCESS:
                        handler.onSuccess(message);
                        break;
                    case FAILURE:
                        handler.onFailure(message);
                        break;
                    case FINISH:
                        handler.onFinish();
                        break;
                }
            }
        });
    }

    private class LineListener {
        final FFmpegExecuteResponseHandler handler;
        final StringBuilder output;

        LineListener(FFmpegExecuteResponseHandler handler, StringBuilder output) {
            this.handler = handler;
            this.output = output;
        }

        void onLine(String line) {
            output.append(line).append('\n');
            post(handler, Event.PROGRESS, line);
        }
    }

    /**
     * Runs the command with its output and errors merged; each line goes to listener when there
     * is one. Returns the exit status.
     */
    private int run(List<String> command, LineListener listener) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            if (listener != null) {
                listener.onLine(line);
            }
        }
        return process.waitFor();
    }
}
