package com.velbeno.gifshow.media;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * A frame store that can be filled, read by index, trimmed and saved. Closing releases its backing
 * resources.
 */
public abstract interface PixelBuffer extends Closeable
{
  public abstract boolean addBitmap(Bitmap bitmap, int rotate, boolean mirror);

  public abstract boolean addBuffer(byte[] data, int length, int format, int width, int height, int rotate, boolean mirror, int repeatCnt);

  public abstract PixelBuffer cacheAll(CacheProgressListener listener);

  public abstract void close();

  public abstract boolean getBitmap(int index, Bitmap bitmap);

  public abstract boolean getBuffer(int index, byte[] data, int length, int format, int width, int height);

  public abstract int getCount();

  /**
   * NativeBuffer returns its native handle id here, and 0 after close.
   */
  public abstract int getFd();

  public abstract int getHeight();

  public abstract int getItemSize();

  public abstract int getPixelFormat();

  public abstract int getWidth();

  public abstract void save(File file)
    throws IOException;

  /**
   * Progress callback for cacheAll. NativeBuffer ignores the boolean result.
   */
  public static abstract interface CacheProgressListener
  {
    public abstract boolean onCacheProgressUpdate(PixelBuffer buffer, long current, long total);
  }
}
