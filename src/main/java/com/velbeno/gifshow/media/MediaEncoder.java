/*
 * Turns a sequence of frames, plus optional foreground and background audio, into a video file. It
 * writes to a temp file in the app temp dir and renames that onto the destination only when the
 * build succeeds. The instance path scales the frame delay and prepares a single audio track by
 * repeating and/or mixing. It then tries the MediaCodec builder when GSConfig allows it, and falls
 * back to MP4Builder if that attempt left no builder. Progress is reported in thousandths through
 * setProgress, whose callback result becomes the cancel flag that every loop and builder callback
 * polls.
 */
package com.velbeno.gifshow.media;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.bralalin.timecamera.MyApplication;
import com.velbeno.gifshow.media.builder.FileBuilder;
import com.velbeno.gifshow.media.builder.MP4Builder;
import com.velbeno.gifshow.media.builder.Mp4MediaCodecBuilder;
import com.velbeno.gifshow.media.builder.OnBuildCallback;
import com.velbeno.gifshow.media.builder.SoundBuilder;
import com.velbeno.gifshow.util.FileUtil;
import com.velbeno.gifshow.util.GSConfig;

import java.io.File;
import java.io.IOException;

public class MediaEncoder {

    /**
     * Upper bound for the per-frame delay handed to a builder; larger delays are split into a
     * smaller delay with each frame written several times.
     */
    private static final int MAX_DELAY = 500;
    /**
     * Progress scale: every value passed to the callback is out of 1000.
     */
    private static final int MAX = 1000;
    /**
     * Prefix that marks audio files created here, so cleanup deletes only those and never a
     * caller's file.
     */
    private static final String QSTEMP = "qstemp_";
    private static final String LOG_URL = "ks://video_make";

    /**
     * Set from the callback's return value in setProgress; once true, no further progress is
     * reported and every encode loop stops at its next check.
     */
    private boolean mIsCanceled;
    /**
     * Requested frame count; when it exceeds the buffer's count, frames are reused cyclically
     * through j % frameCount.
     */
    private int mTotalFrameCnt = 0;
    /**
     * Last reported progress; it only grows, and each stage computes its own range from the value
     * it reads on entry.
     */
    private int mCurProgress = 0;

    private int mDelay;
    private OnBuildCallback mCallBack;

    private PixelBuffer mParser;
    private File mOutput;
    private String mAudioFg;
    private String mAudioBg;
    private String mComment;
    private float mFgVolume;
    private boolean mAllowBgAudioRepeat;

    private MediaEncoder(PixelBuffer parser, int delay, String audioFg, String audioBg, float fgVolume,
            File output, String comment, int fullLength, OnBuildCallback callback) {
        mIsCanceled = false;
        mDelay = delay;
        mParser = parser;
        mOutput = output;
        mAudioFg = audioFg;
        mAudioBg = audioBg;
        mComment = comment;
        mFgVolume = fgVolume;
        mTotalFrameCnt = fullLength;
        mCallBack = callback;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public MediaEncoder setAllowBgAudioRepeat(boolean allowBgAudioRepeat) {
        mAllowBgAudioRepeat = allowBgAudioRepeat;
        return this;
    }

    /**
     * createTempFile only reserves a unique name; the empty file is deleted at once so the builder
     * starts from nothing. On any failure, including a failed rename, the temp file is removed and
     * false is returned.
     */
    public static boolean buildVideo(PixelBuffer parser, int delay, String audioFg, String audioBg,
            boolean allowBgAudioRepeat, float fgVolume, File output, String comment, int fullLength,
            OnBuildCallback callback) {
        File temp;
        try {
            temp = File.createTempFile(output.getName() + "-" + System.currentTimeMillis(), null, MyApplication.TMP_DIR);
            temp.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        MediaEncoder encoder = new MediaEncoder(parser, delay, audioFg, audioBg, fgVolume, temp, comment, fullLength,
                callback);
        encoder.setAllowBgAudioRepeat(allowBgAudioRepeat);
        if (encoder.buildVideo() && FileUtil.renameTo(temp, output)) {
            return true;
        }
        temp.delete();
        return false;
    }

    private boolean buildVideo() {
        FileBuilder encode = null;
        File bgAudioFile = null;
        mOutput.delete();

        long start = System.currentTimeMillis();
        try {
            // Reports 5% before any work, so later stages start their ranges at 50.
            setProgress(50, MAX);
            int mul = 1;
            int delay = mDelay;
            //如果超过 MAX_DELAY,那么应该把delay 压缩，延时抽帧
            if (MAX_DELAY < mDelay) {
                // Example: mDelay 1200 gives i=2 → 600, still above 500, then i=3 → 400, so mul=3
                // and each frame is written three times at 400. A prime such as 503 only divides
                // at i=503, giving mul=503 and delay 1, so mul*delay always equals mDelay.
                for (int i = 2; i <= mDelay; i++) {
                    if (mDelay % i == 0 && mDelay / i <= MAX_DELAY) {
                        mul = i;
                        delay = mDelay / i;
                        break;
                    }
                }
            }
            int frameCount = mParser.getCount();
            int fullLength = Math.max(mTotalFrameCnt, frameCount);
            // Because mul*delay equals mDelay, the splitting leaves the duration unchanged: 10
            // frames at mDelay 1200 give 12000.
            int videoDuration = fullLength * mul * delay;
            bgAudioFile = buildAudioFile(videoDuration);
            if (GSConfig.isMediaCodecUseable()) {
                try {
                    if (null != bgAudioFile) {
                        // The prepared audio is written through a SoundBuilder into a second temp
                        // file, and that file's path is what the MediaCodec builder receives.
                        File output = File.createTempFile(bgAudioFile.getName() + System.currentTimeMillis() + "-tmp-",
                                null, MyApplication.TMP_DIR);
                        try {
                            SoundBuilder builder = new SoundBuilder(output, null);
                            builder.addFile(bgAudioFile, 0, 0);
                            builder.finish();
                            encode = new Mp4MediaCodecBuilder(mOutput, output.getAbsolutePath(), mComment,
                                    mParser.getWidth(), mParser.getHeight(), delay);
                            decodeAndMux((Mp4MediaCodecBuilder) encode, mParser, mul);
                        } finally {
                            output.delete(); //还原音乐的文件，就删除临时文件
                        }
                    } else {
                        encode = new Mp4MediaCodecBuilder(mOutput, null, mComment, mParser.getWidth(),
                                mParser.getHeight(), delay);
                        decodeAndMux((Mp4MediaCodecBuilder) encode, mParser, mul);
                    }
                } catch (Throwable e) {
                    Log.e("EncodeAndMux", "build", e);
                    if (null != encode) {
                        encode.cancel();
                        encode = null;
                    }
                }
            }
            if (encode == null) {
                System.currentTimeMillis();
                boolean supportWebm = MediaUtility.isSupportWebm();

                encode = new MP4Builder(mOutput, mComment, mParser.getWidth(), mParser.getHeight(), delay);
                buildVideoByFF((MP4Builder) encode, mParser, bgAudioFile, mul, delay);
            }
            // Cleared before the final report, so an exception thrown from the callback there does
            // not cancel a builder that already finished.
            encode = null;
            setProgress(MAX, MAX);
        } catch (Throwable e) {
            Log.e("EncodeAndMux", "build2", e);
            if (null != encode) {
                encode.cancel();
                encode = null;
            }
            return false;
        } finally {
            // Only audio produced here carries the prefix, so caller-supplied foreground or
            // background files survive.
            if (null != bgAudioFile && bgAudioFile.getName().startsWith(QSTEMP)) {
                bgAudioFile.delete();
            }
        }

        // A cancel makes the build return false and removes whatever was written.
        if (mIsCanceled) {
            mOutput.delete();
        }
        return !mIsCanceled;
    }

    /**
     * Returns the single audio file to mux: null when neither track is given, the background file
     * (possibly repeated to cover videoDuration), the foreground file alone, or a mix of both
     * written to a prefixed temp file.
     */
    private File buildAudioFile(int videoDuration) throws IOException {
        File bgAudioFile = null;
        String bgAudio = mAudioBg;
        String fgAudio = mAudioFg;
        if (bgAudio != null) {
            if (mAllowBgAudioRepeat) {
                bgAudio = repeatAudioIfNeed(new File(bgAudio), videoDuration).getAbsolutePath();
            }
            bgAudioFile = new File(bgAudio);
        }
        if (fgAudio != null) {
            // Mixing needs both tracks; without a background path, the foreground file is used
            // as-is.
            if (!TextUtils.isEmpty(bgAudio)) {
                bgAudioFile = new File(MyApplication.TMP_DIR, QSTEMP + "audio-" + System.currentTimeMillis() + ".tmp");

                SoundBuilder builder = new SoundBuilder(bgAudioFile, null);
                final int preProgress = mCurProgress;
                builder.setOnActionCallback(new OnBuildCallback() {
                    @Override
                    public boolean onBuildProgress(FileBuilder mb, long cur, long total) {
                        // Mixing takes up to 2/5 of the scale on top of the entry progress: with
                        // preProgress 50 and half done, 50 + 400 * 1/2 = 250.
                        setProgress(
                                total == 0 ? preProgress : preProgress + (int) (((long) (2 * MAX / 5)) * cur / total),
                                MAX);
                        return mIsCanceled;
                    }
                });
                builder.mix(new File(fgAudio), new File(bgAudio), mFgVolume);
                // The mix callback may have set the cancel flag, so the partial mix is cancelled
                // rather than finished.
                if (mIsCanceled) {
                    builder.cancel();
                } else {
                    builder.finish();
                }
                if (new File(bgAudio).getName().startsWith(QSTEMP)) {
                    // 生出来的 可能是temp 文件，这些通过缓存拿到的临时音乐文件，应该删除
                    new File(bgAudio).delete();
                }
            } else {
                bgAudioFile = new File(fgAudio);
            }
        }
        return bgAudioFile;
    }

    /**
     * Writes each frame as a bitmap into the MediaCodec builder, which finishes the file. Frame
     * writing gets three quarters of the remaining range: with preProgress 50, (1000 - 50) * 3 / 4
     * = 712, and the caller reports 1000 afterwards.
     */
    private void decodeAndMux(Mp4MediaCodecBuilder encode, PixelBuffer parser, int mul) throws IOException {
        int frameCount = parser.getCount();
        int preProgress = mCurProgress;
        int composingMaxProgress = (MAX - preProgress) * 3 / 4;
        int fullLength = Math.max(mTotalFrameCnt, frameCount);
        int w = parser.getWidth();
        int h = parser.getHeight();
        Log.v("EncodeAndMux", "use EncodeAndMux");
        // One bitmap is reused for every frame, and the finally block below releases it.
        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        try {
            for (int j = 0; j < fullLength; j++) {
                // If the buffer has no frames while mTotalFrameCnt is positive, the modulo throws
                // ArithmeticException, which the caller's catch handles.
                parser.getBitmap(j % frameCount, temp);
                // The same frame is added mul times to stretch it to the original delay.
                for (int k = 0; k < mul; k++) {
                    if (mIsCanceled) {
                        encode.cancel();
                        return;
                    }

                    encode.addVideo(temp);
                    setProgress(preProgress + (j * mul + k) * composingMaxProgress / (fullLength * mul), MAX);
                }
            }
        } finally {
            // recycle runs even on cancel or exception. On cancel the encoder is cancelled before
            // the method returns, and the caller's mIsCanceled check removes the output.
            temp.recycle();
        }
        // The last setProgress inside the loop can set the cancel flag, so it is checked once more
        // before finishing.
        if (mIsCanceled) {
            encode.cancel();
        } else {
            encode.finish();
        }
    }

    /**
     * Uses raw buffers when frames must be repeated or cycled; otherwise the buffer is composed
     * directly.
     */
    private void buildVideoByFF(MP4Builder encode, PixelBuffer parser, File bgAudioFile, int mul, int delay)
            throws IOException {
        Log.v("EncodeAndMux", "use MP4Builder");
        int frameCount = parser.getCount();

        if (mul > 1 || mTotalFrameCnt > frameCount) {
            //重复抽帧，需要先编码；
            int pre = mCurProgress;
            // Writing frames uses half of the remaining range; the builder's callback then covers
            // the rest up to 1000.
            int composingMax = (MAX - pre) / 2;

            int fullLength = Math.max(mTotalFrameCnt, frameCount);
            int format = parser.getPixelFormat();
            int w = parser.getWidth();
            int h = parser.getHeight();
            // One byte array, sized for the pixel format and dimensions, holds each frame in turn.
            int numberBytes = MediaUtility.getNumberBytes(format, w, h);
            byte[] temp = new byte[numberBytes];

            for (int j = 0; j < fullLength; j++) {
                parser.getBuffer(j % frameCount, temp, numberBytes, format, w, h);
                for (int k = 0; k < mul; k++) {
                    if (mIsCanceled) {
                        encode.cancel();
                        return;
                    }
                    encode.addVideo(temp, numberBytes, format, w, h, 0, false);
                    setProgress(pre + (j * mul + k) * composingMax / (fullLength * mul), MAX);
                }
            }

            encode.setOnActionCallback(new OnBuildCallback() {
                // Captured when the callback object is created, which is after the frame loop, so
                // builder progress starts where frame writing stopped.
                final int preProgress = mCurProgress;
                final int composingMaxProgress = MAX - this.preProgress;

                @Override
                public boolean onBuildProgress(FileBuilder mb, long cur, long total) {
                    int progress = total == 0 ? preProgress
                            : preProgress + (int) ((long) composingMaxProgress * cur / total);
                    setProgress(progress, MAX);
                    return mIsCanceled;
                }
            });

            if (null != bgAudioFile) {
                int bgAudioFileDuration = MediaUtility.getAudioDuration(bgAudioFile.getAbsolutePath());
                // Example: 10 frames, mul 3, delay 400 give 12000; an audio duration of 15000
                // passes 12000 as the last argument, while 9000 passes 0.
                if (bgAudioFileDuration > fullLength * mul * delay) {
                    encode.addFile(bgAudioFile, false, true, false, 0, fullLength * mul * delay);
                } else {
                    encode.addFile(bgAudioFile, false, true, false, 0, 0);
                }
            }
            if (mIsCanceled) {
                encode.cancel();
            } else {
                encode.finish();
            }

        } else {
            buildVideoByFFCompose(encode, parser, bgAudioFile);
        }
    }

    /**
     * Runs in two stages: cacheAll loads every frame using up to 2/5 of the scale, then compose
     * covers the rest up to 1000.
     */
    private void buildVideoByFFCompose(MP4Builder encode, PixelBuffer parser, File bgAudioFile) throws IOException {
        final int totalCnt = parser.getCount();
        parser.cacheAll(new PixelBuffer.CacheProgressListener() {
            int preloadProgress = mCurProgress;

            @Override
            public boolean onCacheProgressUpdate(PixelBuffer parser, long cur, long total) {
                if (totalCnt != 0 && cur != 0 && total != 0) {
                    // Scaled by totalCnt rather than by total: with entry progress 50, cur 5 and
                    // 10 frames, 50 + 400 * 5 / 10 = 250.
                    int progress = preloadProgress + (int) (((double) 2 * MAX / 5) * cur / totalCnt);
                    setProgress(progress, MAX);
                }
                return mIsCanceled;
            }
        });
        // Read after caching, so compose progress continues from where caching ended.
        int preloadProgress = mCurProgress;
        int composingMaxProgress = MAX - preloadProgress;
        encode.setOnActionCallback(new OnBuildCallback() {
            @Override
            public boolean onBuildProgress(FileBuilder mb, long cur, long total) {
                int progress = total == 0 ? preloadProgress
                        : preloadProgress + (int) ((long) composingMaxProgress * cur / total);
                setProgress(progress, MAX);
                return mIsCanceled;
            }
        });
        encode.compose(parser, bgAudioFile);
        if (mIsCanceled) {
            encode.cancel();
        } else {
            encode.finish();
        }
    }

    /**
     * Ignores values that are not above the last one, clamps to 0..total, and stores the
     * callback's answer as the cancel flag. Example: cur 30 after 50 is dropped. After a cancel,
     * the callback is never called again.
     */
    private void setProgress(int cur, int total) {
        if (mCallBack != null && !mIsCanceled) {
            if (cur > mCurProgress) {
                mCurProgress = Math.min(Math.max(0, cur), total);
                mIsCanceled = mCallBack.onBuildProgress(null, mCurProgress, total);
            }
        }
    }

    public static boolean buildVideo(File dest, File videoBuffer, String audio, String comment, int w, int h,
            int frameDelay, OnBuildCallback callback) {
        File temp;
        try {
            temp = File.createTempFile(dest.getName() + "-" + System.currentTimeMillis(), null, MyApplication.TMP_DIR);
            temp.delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The else branch runs when MediaCodec is unusable or its attempt failed, because the &&
        // skips the build when GSConfig says no.
        if (GSConfig.isMediaCodecUseable()
                && buildVideoByMediaCodec(temp, videoBuffer, audio, comment, w, h, frameDelay, callback)) {
            if (FileUtil.renameTo(temp, dest)) {
                return true;
            }
        } else {
            temp.delete();
            if (buildVideoByFF(temp, videoBuffer, audio, comment, w, h, frameDelay, callback)) {
                if (FileUtil.renameTo(temp, dest)) {
                    return true;
                }
            } else if (!GSConfig.isMediaCodecUseable()) {
                // FF编码失败，尝试用MediaCodec
                if (Build.VERSION.SDK_INT >= 18) {
                    temp.delete();
                    if (buildVideoByMediaCodec(temp, videoBuffer, audio, comment, w, h, frameDelay, callback)
                            && FileUtil.renameTo(temp, dest)) {
                        return true;
                    }
                }
            }
        }
        temp.delete();
        return false;
    }

    /**
     * Progress goes to the callback as the raw frame index j out of frameCount, not on the 1000
     * scale used by the instance path.
     */
    private static boolean buildVideoByMediaCodec(File output, File videoBuffer, String audio, String comment, int w,
            int h, int frameDelay, OnBuildCallback callback) {
        Log.v("EncodeAndMux", "fast use MediaCodec");
        long start = System.currentTimeMillis();
        NativeBuffer parser = null;
        Mp4MediaCodecBuilder encode = null;
        Bitmap temp = null;
        try {
            parser = new NativeBuffer(videoBuffer.getAbsolutePath());
            int frameCount = parser.getCount();

            encode = new Mp4MediaCodecBuilder(output, audio, comment, w, h, frameDelay);

            temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int j = 0; j < frameCount; j++) {
                parser.getBitmap(j % frameCount, temp);
                encode.addVideo(temp);
                if (callback != null) {
                    // A cancel from the callback returns false, as on the other paths, so the
                    // caller does not take the partial file for the film.
                    if (callback.onBuildProgress(null, j, frameCount)) {
                        encode.cancel();
                        parser.close();
                        // Cleared after closing so the finally block does not close the buffer a
                        // second time.
                        parser = null;
                        return false;
                    }
                }
            }
            encode.finish();
            return true;
        } catch (Throwable e) {
            Log.e("EncodeAndMux", "fast", e);
            // A failure leaves no partial output behind, and the open builder is cancelled.
            output.delete();
            if (null != encode) {
                encode.cancel();
            }
        } finally {
            if (null != parser) {
                parser.close();
            }
            if (null != temp) {
                temp.recycle();
                temp = null;
            }
        }
        return false;
    }

    /**
     * The outcome is whatever compose returns; a false result cancels instead of finishing. An
     * empty audio string is treated as no audio.
     */
    private static boolean buildVideoByFF(File output, File videoBuffer, String audio, String comment, int w, int h,
            int frameDelay, OnBuildCallback callback) {
        Log.v("EncodeAndMux", "fast use MP4Builder");
        CancelStateBuildCallback cancelCallBack = null;
        MP4Builder encode = null;
        long start = System.currentTimeMillis();
        boolean supportWebm = MediaUtility.isSupportWebm();
        boolean result = false;

        try {
            encode = new MP4Builder(output, comment, w, h, frameDelay);
            if (null != callback) {
                cancelCallBack = new CancelStateBuildCallback(callback);
                encode.setOnActionCallback(cancelCallBack);
            }
            result = encode.compose(videoBuffer, TextUtils.isEmpty(audio) ? null : new File(audio));
            if (result) {
                encode.finish();
            } else {
                encode.cancel();
            }
            if (null != cancelCallBack) {
                boolean canceled = cancelCallBack.mCanceled;
            }
        } catch (Throwable e) {
            output.delete();
            if (null != encode) {
                encode.cancel();
            }
        }
        return result;
    }

    /**
     * Repeats the audio until it covers videoDuration. Example: video 10000 and audio 3000 give
     * cnt = ceil(3.33) = 4, three full copies, and a last copy of 10000 - 3 * 3000 = 1000. With an
     * audio duration of 0, cnt ≤ 1, or a build failure, the input file is returned unchanged.
     */
    private File repeatAudioIfNeed(@NonNull File input, int videoDuration) throws IOException {
        int audioDuration = MediaUtility.getAudioDuration(input.getAbsolutePath());
        Log.v("@", "duration:" + audioDuration);
        int cnt = audioDuration == 0 ? 0 : (int) Math.ceil(1f * videoDuration / audioDuration);
        if (cnt > 1) {
            File temp = File.createTempFile(QSTEMP + input.getName() + System.currentTimeMillis(), null,
                    MyApplication.TMP_DIR);
            SoundBuilder builder = new SoundBuilder(temp, null);
            try {
                for (int i = 0; i < cnt; i++) {
                    if (i == cnt - 1) {
                        builder.addFile(input, false, true, false, 0, videoDuration - (cnt - 1) * audioDuration);
                    } else {
                        builder.addFile(input, false, true, false, 0, 0);
                    }
                }
                builder.finish();
                input = temp;
            } catch (Exception e) {
                e.printStackTrace();
                temp.delete();
                builder.cancel();
            }
        }
        return input;
    }

    /**
     * Wraps a callback so that once it answers true, the answer is kept: it is never called again
     * and every later call returns true.
     */
    private static class CancelStateBuildCallback implements OnBuildCallback {
        boolean mCanceled = false;
        OnBuildCallback mCallback;

        CancelStateBuildCallback(OnBuildCallback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onBuildProgress(FileBuilder mb, long cur, long max) {
            if (!mCanceled && mCallback != null) {
                mCanceled = mCallback.onBuildProgress(mb, cur, max);
            }
            return mCanceled;
        }
    }
}
