/*
 * Wraps a native frame store named by an int handle, mId, where 0 means no store: methods that use
 * the handle then return false or 0 or do nothing. One constructor creates an empty store of a
 * given pixel format, size and capacity, backed by a temporary file when one can be made; the
 * other opens a store written earlier by save. mLock guards the handle, and addBitmap and
 * addBuffer also take MediaUtility.sNativeLock inside it, in that order. close frees the handle
 * and deletes the temporary file, and finalize calls close as a last resort.
 */
package com.velbeno.gifshow.media;

import android.graphics.Bitmap;

import com.bralalin.timecamera.MyApplication;
import com.velbeno.gifshow.util.SafeRunnable;
import com.velbeno.gifshow.util.ThreadPoolUtil;

import java.io.File;
import java.io.IOException;

public class NativeBuffer
  implements PixelBuffer
{
  private int mHeight;
  /**
   * Native handle, also returned by getFd; close sets it to 0 and nothing sets it again.
   */
  private int mId;
  /**
   * Bytes per stored frame as reported by native code, or 0 with no handle; save uses it to
   * estimate the needed space.
   */
  private int mItemSize;
  private final Object mLock;
  private int mPixelFormat;
  private File mTmpFile;
  private int mWidth;

  static
  {
    System.loadLibrary("core");
  }

  public NativeBuffer(int pixelFormat, int width, int height, int capacity)
    throws IOException
  {
    this.mLock = new Object();
    try
    {
      // A name of its own for each buffer, made and created at once, as two buffers may start
      // within the same millisecond.
      this.mTmpFile = File.createTempFile("native-", ".bfr", MyApplication.TMP_DIR);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.mTmpFile = null;
    }
    synchronized (this.mLock)
    {
      // Only hand the temporary file to the native side if it could be created
      String path = (this.mTmpFile != null) && (this.mTmpFile.exists()) ? this.mTmpFile.getAbsolutePath() : null;
      // With path null the native side gets no file; a result of 0 means no store could be made.
      this.mId = create(pixelFormat, width, height, capacity, path);
      this.mItemSize = this.mId != 0 ? getItemSize(this.mId) : 0;
      // With no native buffer close() does nothing, so its file goes now.
      if (this.mId == 0 && this.mTmpFile != null)
      {
        this.mTmpFile.delete();
        this.mTmpFile = null;
      }
    }
    // Kept from the arguments even when create returned 0, so getWidth and the like still report
    // the requested size.
    this.mPixelFormat = pixelFormat;
    this.mWidth = width;
    this.mHeight = height;
  }

  public NativeBuffer(String fileName)
    throws IOException
  {
    this.mLock = new Object();
    synchronized (this.mLock)
    {
      // open may throw IOException straight out of the constructor; a 0 handle instead leaves
      // every cached value at 0.
      this.mId = open(fileName);
      this.mItemSize = this.mId != 0 ? getItemSize(this.mId) : 0;
      this.mPixelFormat = this.mId != 0 ? getPixelFormat(this.mId) : 0;
      this.mWidth = this.mId != 0 ? getWidth(this.mId) : 0;
      this.mHeight = this.mId != 0 ? getHeight(this.mId) : 0;
    }
  }

  private static native boolean addBitmap(int id, Bitmap bitmap, int rotate, boolean mirror);

  private static native boolean addBuffer(int id, byte[] data, int length, int format, int width, int height, int rotate, boolean mirror, int repeatCnt);

  /**
   * Reports 0 of 0 once and returns this buffer itself; the listener's boolean result is ignored.
   */
  public PixelBuffer cacheAll(PixelBuffer.CacheProgressListener listener)
  {
    if (listener != null)
      listener.onCacheProgressUpdate(this, 0L, 0L);
    return this;
  }

  public boolean addBitmap(Bitmap bitmap, int rotate, boolean mirror)
  {
    boolean result;
    synchronized (this.mLock)
    {
      if (this.mId != 0)
        synchronized (MediaUtility.sNativeLock)
        {
          result = addBitmap(this.mId, bitmap, rotate, mirror);
        }
      else
        result = false;
    }
    return result;
  }

  public boolean addBuffer(byte[] data, int length, int format, int width, int height, int rotate, boolean mirror, int repeatCnt)
  {
    boolean result;
    synchronized (this.mLock)
    {
      if (this.mId != 0)
        synchronized (MediaUtility.sNativeLock)
        {
          result = addBuffer(this.mId, data, length, format, width, height, rotate, mirror, repeatCnt);
        }
      else
        result = false;
    }
    return result;
  }

  public void close()
  {
    synchronized (this.mLock)
    {
      if (this.mId != 0)
      {
        try
        {
          release(this.mId);
        }
        finally
        {
          // Cleared in finally, so even if release throws the handle counts as gone and a second
          // close does nothing.
          this.mId = 0;
          if (this.mTmpFile != null)
          {
            // The field is cleared before the task is queued, so only one deletion is scheduled,
            // and it runs on the IO pool rather than the calling thread.
            final File tmpFile = this.mTmpFile;
            this.mTmpFile = null;
            ThreadPoolUtil.getIoThreadPool().submit(new SafeRunnable()
            {
              protected void doRun()
              {
                tmpFile.delete();
              }
            });
          }
        }
      }
    }
  }

  private static native int create(int pixelFormat, int width, int height, int capacity, String path);

  protected void finalize()
    throws Throwable
  {
    try
    {
      // close does nothing once mId is 0, so after an explicit close this has no effect.
      close();
    }
    finally
    {
      super.finalize();
    }
  }

  public boolean getBitmap(int index, Bitmap bitmap)
  {
    synchronized (this.mLock)
    {
      boolean result;
      if (this.mId != 0)
        result = getBitmap(this.mId, index, bitmap);
      else
        result = false;
      return result;
    }
  }

  private static native boolean getBitmap(int id, int index, Bitmap bitmap);

  public boolean getBuffer(int index, byte[] data, int length, int format, int width, int height)
  {
    synchronized (this.mLock)
    {
      boolean result;
      if (this.mId != 0)
        result = getBuffer(this.mId, index, data, length, format, width, height);
      else
        result = false;
      return result;
    }
  }

  private static native boolean getBuffer(int id, int index, byte[] data, int length, int format, int width, int height);

  public int getCount()
  {
    synchronized (this.mLock)
    {
      int count;
      if (this.mId != 0)
        count = getCount(this.mId);
      else
        count = 0;
      return count;
    }
  }

  private static native int getCount(int id);

  public int getFd()
  {
    synchronized (this.mLock)
    {
      int id = this.mId;
      return id;
    }
  }

  public int getHeight()
  {
    return this.mHeight;
  }

  private static native int getHeight(int id);

  public int getItemSize()
  {
    return this.mItemSize;
  }

  private static native int getItemSize(int id);

  public int getPixelFormat()
  {
    return this.mPixelFormat;
  }

  private static native int getPixelFormat(int id);

  public int getWidth()
  {
    return this.mWidth;
  }

  private static native int getWidth(int id);

  private static native int open(String fileName)
    throws IOException;

  private static native void release(int id);

  private static native void save(int id, String fileName)
    throws IOException;

  public void save(File file)
    throws IOException
  {
    file.getParentFile().mkdirs();
    // Skip saving when the target has less than 1.2x the buffer size free
    if (!(file.getParentFile().getUsableSpace() < (long) getItemSize() * getCount() * 1.2D))
    {
      synchronized (this.mLock)
      {
        // A closed buffer also returns quietly; failures from the native save reach the caller as
        // IOException.
        if (this.mId != 0)
          save(this.mId, file.getAbsolutePath());
      }
    }
  }

  private static native boolean trim(int id, int count);

  public boolean trim(int count)
  {
    synchronized (this.mLock)
    {
      boolean result;
      if (this.mId != 0)
        result = trim(this.mId, count);
      else
        result = false;
      return result;
    }
  }
}
