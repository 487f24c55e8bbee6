/*
 * Static helpers over the native "core" library: they turn Android audio and image format codes
 * into the integer codes declared below, query media files for duration, frame delay, description
 * and WebM type, and convert a file to MP4 through MediaDecoder and MP4Builder. Each native query
 * here holds sNativeLock, the same monitor NativeBuffer takes around its native add calls, so
 * those calls run one at a time across both classes. Audio duration comes from
 * MediaMetadataRetriever first, and from native code only when that gives zero or less.
 */
package com.velbeno.gifshow.media;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.velbeno.gifshow.media.builder.MP4Builder;
import com.velbeno.gifshow.media.builder.OnBuildCallback;
import com.velbeno.gifshow.util.GSConfig;

import java.io.File;
import java.io.IOException;

public final class MediaUtility
{
  /**
   * The AV_* and PIX_FMT_* values are what the *ToFfmpeg mappers below return; -1 is their result
   * for an unmapped input.
   */
  public static final int AV_CH_LAYOUT_MONO = 4;
  public static final int AV_CH_LAYOUT_STEREO = 3;
  public static final int AV_SAMPLE_FMT_S16 = 1;
  public static final int AV_SAMPLE_FMT_U8 = 0;
  public static final int PIX_FMT_NV21 = 26;
  public static final int PIX_FMT_RGB24 = 2;
  public static final int PIX_FMT_RGB565 = 44;
  public static final int PIX_FMT_RGBA = 28;
  public static final int PIX_FMT_YV12 = 0;
  /**
   * Public monitor shared with NativeBuffer; hold it around any call into the native library that
   * must not overlap another.
   */
  public static final Object sNativeLock = new Object();
  /**
   * Cache for isSupportWebm: null until the first call asks native code, then the stored answer
   * from then on.
   */
  private static Boolean sIsWebmMode = null;

  static
  {
    // Must run before any native method of this class is called; NativeBuffer loads the same
    // library.
    System.loadLibrary("core");
  }

  private MediaUtility()
  {
  }

  /**
   * Maps an AudioFormat channel mask to one of the AV_CH_LAYOUT_* values above: stereo gives
   * stereo, mono falls through to mono, and anything else gives -1.
   */
  public static int channelLayoutToFfmpeg(int layout)
  {
    switch (layout)
    {
    default:
      return -1;
    case AudioFormat.CHANNEL_IN_STEREO:
      return AV_CH_LAYOUT_STEREO;
    case AudioFormat.CHANNEL_IN_MONO:
    }
    return AV_CH_LAYOUT_MONO;
  }

  public static void convertToMP4(File input, File output, OnBuildCallback callback)
    throws IOException
  {
    // The decoder is opened only to read size and frame delay, and is closed before building.
    // Failures here, and in the build below, reach the caller as IOException.
    MediaDecoder decoder = new MediaDecoder(input, GSConfig.MAX_SIZE, 0);
    int width = decoder.getWidth();
    int height = decoder.getHeight();
    int delay = decoder.getDelay();
    decoder.close();
    // The delay passed on is at least 50: a decoded delay of 0 or 30 becomes 50, while one of 120
    // stays 120.
    MP4Builder builder = new MP4Builder(output, null, width, height, Math.max(50, delay));
    try
    {
      builder.setOnActionCallback(callback);
      builder.addFile(input, true, false, false, 0L, 0L);
      builder.finish();
      return;
    }
    catch (Throwable e)
    {
      // Any failure from the builder, unchecked ones included, is wrapped so the caller only sees
      // IOException.
      throw new IOException(e);
    }
    finally
    {
      // Runs on every exit, after a successful finish as well as after a failure.
      builder.cancel();
    }
  }

  public static int getAudioDuration(String fileName)
  {
    int duration = getDurationByMMR(fileName);
    // getDurationByMMR returns 0 whenever the retriever fails, so zero and negatives both trigger
    // the native fallback; it has already released the lock before this block takes it again.
    if (duration <= 0)
    {
      synchronized (sNativeLock)
      {
        duration = nativeGetAudioDuration(fileName);
      }
    }
    return duration;
  }

  public static int getDelay(String fileName)
  {
    synchronized (sNativeLock)
    {
      int delay = nativeGetDelay(fileName);
      return delay;
    }
  }

  public static int getDurationByMMR(String fileName)
  {
    // The retriever is not one of this class's native calls, but holding the lock keeps it from
    // running alongside them.
    synchronized (sNativeLock)
    {
      int duration = 0;
      MediaMetadataRetriever retriever = null;
      try
      {
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(fileName);
        // 9 is MediaMetadataRetriever.METADATA_KEY_DURATION
        String durationStr = retriever.extractMetadata(9);
        // A missing duration gives null here, Integer.valueOf then throws, and the catch leaves
        // the result at 0; a file the retriever cannot open also ends with 0.
        duration = Integer.valueOf(durationStr).intValue();
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
      finally
      {
        // Null when the constructor itself threw; release errors are only logged, so the duration
        // is still returned.
        if (retriever != null)
        {
          try
          {
            retriever.release();
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      }
      Log.v("MediaParser", "getDurationByMMR:" + duration);
      return duration;
    }
  }

  public static String getDescription(String fileName)
  {
    synchronized (sNativeLock)
    {
      String description = nativeGetDescription(fileName);
      return description;
    }
  }

  public static int getNumberBytes(int format, int width, int height)
  {
    synchronized (sNativeLock)
    {
      int bytes = nativeGetNumberBytes(format, width, height);
      return bytes;
    }
  }

  public static int getVideoDuration(String fileName)
  {
    synchronized (sNativeLock)
    {
      int duration = nativeGetVideoDuration(fileName);
      return duration;
    }
  }

  public static boolean isSupportWebm()
  {
    if (sIsWebmMode == null)
      sIsWebmMode = Boolean.valueOf(nativeIsSupportWebm());
    return sIsWebmMode.booleanValue();
  }

  public static boolean isWebm(String fileName)
  {
    synchronized (sNativeLock)
    {
      boolean webm = nativeIsWebm(fileName);
      return webm;
    }
  }

  private static native int nativeGetAudioDuration(String fileName);

  private static native int nativeGetDelay(String fileName);

  private static native String nativeGetDescription(String fileName);

  private static native int nativeGetNumberBytes(int format, int width, int height);

  private static native int nativeGetVideoDuration(String fileName);

  private static native boolean nativeIsSupportWebm();

  private static native boolean nativeIsWebm(String fileName);

  /**
   * Maps an ImageFormat or PixelFormat code to a PIX_FMT_* value above, or -1 if unknown. For
   * example, RGB_888 gives PIX_FMT_RGB24 and RGB_565 falls through to PIX_FMT_RGB565.
   */
  public static int pixelFormatToFfmpeg(int type)
  {
    switch (type)
    {
    default:
      return -1;
    case ImageFormat.NV21:
      return PIX_FMT_NV21;
    case ImageFormat.YV12:
      return PIX_FMT_YV12;
    case PixelFormat.RGB_888:
      return PIX_FMT_RGB24;
    case PixelFormat.RGBA_8888:
      return PIX_FMT_RGBA;
    case ImageFormat.RGB_565:
    }
    return PIX_FMT_RGB565;
  }

  /**
   * Maps ENCODING_PCM_8BIT to AV_SAMPLE_FMT_U8 and ENCODING_PCM_16BIT to AV_SAMPLE_FMT_S16. Any
   * other value gives -1.
   */
  public static int sampleFormatToFfmpeg(int format)
  {
    switch (format)
    {
    default:
      return -1;
    case AudioFormat.ENCODING_PCM_8BIT:
      return AV_SAMPLE_FMT_U8;
    case AudioFormat.ENCODING_PCM_16BIT:
    }
    return AV_SAMPLE_FMT_S16;
  }
}
