/*
 * Contract for a Closeable store of frames of one size and pixel format: frames go in as bitmaps
 * or raw byte arrays with rotation and mirroring, come out again by index, and the whole store can
 * be saved to a file.
 */
package com.velbeno.gifshow.media;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface PixelBuffer extends Closeable
{
  boolean addBitmap(Bitmap bitmap, int rotate, boolean mirror);

  boolean addBuffer(byte[] data, int length, int format, int width, int height, int rotate, boolean mirror, int repeatCnt);

  PixelBuffer cacheAll(CacheProgressListener listener);

  void close();

  boolean getBitmap(int index, Bitmap bitmap);

  boolean getBuffer(int index, byte[] data, int length, int format, int width, int height);

  int getCount();

  int getFd();

  int getHeight();

  int getItemSize();

  int getPixelFormat();

  int getWidth();

  void save(File file)
    throws IOException;

  /**
   * Progress callback for cacheAll, given the current and total amounts.
   */
  interface CacheProgressListener
  {
    boolean onCacheProgressUpdate(PixelBuffer buffer, long current, long total);
  }
}
