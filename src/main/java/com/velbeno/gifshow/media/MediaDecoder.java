/*
 * Wraps a native media decoder that is reached through an integer handle from open, and passes
 * that handle to a static native method for each operation. Metadata getters fetch a value from
 * native code once and cache it in a field, so later calls skip both the lock and the native call.
 * Decoding, seeking and opening also hold the class-wide sDecoder lock, so only one of those
 * native calls runs at a time across all instances, while mLock keeps close from zeroing a handle
 * that is in use. After close sets the handle to zero, getters return cached or default values and
 * decode calls return false or null.
 */
package com.velbeno.gifshow.media;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class MediaDecoder implements Closeable {
  /**
   * Shared by every instance, and created in the static block after the native library has loaded.
   */
  private static final Object sDecoder;
  private int mWidth;
  private int mHeight;
  private int mDelay;
  private int mRotation;
  private long mDuration;
  /**
   * -1 marks the format as not yet fetched, while the other cached fields use 0, so a real value
   * of 0 in those fields is queried again on each call.
   */
  private int mPixelFormat = -1;
  private int mId;
  private File mFile;
  private int mSizeLimit;
  private int mOutputDelay;
  private Object mLock = new Object();

  /**
   * The path, size limit and delay are kept so that getThumbBitmap can open a second decoder on
   * the same file.
   */
  public MediaDecoder(File file, int sizeLimit, int minDelay) throws IOException {
    synchronized (sDecoder) {
      mId = open(file.getAbsolutePath(), sizeLimit, minDelay);
    }
    mFile = file;
    mSizeLimit = sizeLimit;
    mOutputDelay = minDelay;
  }

  public int getPixelFormat() {
    // This check runs before locking, so a value cached before close is still returned after it.
    if (mPixelFormat == -1) {
      synchronized (mLock) {
        if (mId != 0) {
          mPixelFormat = getPixelFormat(mId);
        }
      }
    }
    return mPixelFormat;
  }

  public int getWidth() {
    if (mWidth == 0) {
      synchronized (mLock) {
        if (mId != 0) {
          mWidth = getWidth(mId);
        }
      }
    }
    return mWidth;
  }

  public int getHeight() {
    if (mHeight == 0) {
      synchronized (mLock) {
        if (mId != 0) {
          mHeight = getHeight(mId);
        }
      }
    }
    return mHeight;
  }

  public int getDelay() {
    if (mDelay == 0) {
      synchronized (mLock) {
        if (mId != 0) {
          mDelay = getDelay(mId);
        }
      }
    }
    return mDelay;
  }

  public int getRotation() {
    if (mRotation == 0) {
      synchronized (mLock) {
        if (mId != 0) {
          mRotation = getRotation(mId);
        }
      }
    }
    return mRotation;
  }

  public void setRotation(int rotation) {
    synchronized (mLock) {
      if (mId != 0) {
        setRotation(mId, rotation);
        // This is cached only if the native call ran, that is, while the handle is open.
        mRotation = rotation;
      }
    }
  }

  public long getDuration() {
    if (mDuration == 0) {
      synchronized (mLock) {
        if (mId != 0) {
          mDuration = getDuration(mId);
        }
      }
    }
    return mDuration;
  }

  public long getPosition() {
    synchronized (mLock) {
      // Returns -1 once the decoder is closed.
      return mId != 0 ? getPosition(mId) : -1;
    }
  }

  public boolean getThumbBitmap(Bitmap bitmap) {
    synchronized (mLock) {
      if (mId != 0) {
        synchronized (sDecoder) {
          // An embedded thumbnail is tried first.
          if (getThumb(mId, bitmap)) return true;

          // No embedded thumbnail: decode the first frame with a separate decoder.
          MediaDecoder decoder = null;
          NativeBuffer buffer = null;
          try {
            // The nested decoder's constructor takes sDecoder again, which this thread already
            // holds; Java monitors are reentrant, so this does not deadlock.
            decoder = new MediaDecoder(mFile, mSizeLimit, mOutputDelay);
            buffer = decoder.toBuffer(1);
            // Any exception falls through to return false, and the finally block releases the
            // buffer and the decoder in either case.
            return buffer.getBitmap(0, bitmap);
          } catch (Exception ignored) {
          } finally {
            if (buffer != null) {
              buffer.close();
            }
            if (decoder != null) {
              decoder.close();
            }
          }
        }
      }
    }
    return false;
  }

  public boolean nextBitmap(Bitmap bitmap, boolean exactMode) {
    synchronized (mLock) {
      if (mId != 0) {
        synchronized (sDecoder) {
          return nextBitmap(mId, bitmap, exactMode);
        }
      }
    }
    return false;
  }

  public boolean nextFrame(byte[] dst, int size, int format, int width, int height) {
    synchronized (mLock) {
      if (mId != 0) {
        synchronized (sDecoder) {
          return nextFrame(mId, dst, size, format, width, height);
        }
      }
    }
    return false;
  }

  public void seekByTime(long time) {
    synchronized (mLock) {
      if (mId != 0) {
        synchronized (sDecoder) {
          seekByTime(mId, time);
        }
      }
    }
  }

  public NativeBuffer toBuffer(int extra) throws IOException {
    synchronized (mLock) {
      if (mId != 0) {
        NativeBuffer buffer;
        int rotation = getRotation();
        // For 90 or 270 the buffer is built with height and width swapped. It is sized at duration
        // / delay + 5 frames, so 1000 / 100 gives 15.
        if (rotation % 180 == 90) {
          buffer =
              new NativeBuffer(
                  getPixelFormat(), getHeight(), getWidth(), (int) (getDuration() / getDelay() + 5));
        } else {
          buffer =
              new NativeBuffer(
                  getPixelFormat(), getWidth(), getHeight(), (int) (getDuration() / getDelay() + 5));
        }
        boolean successed;
        synchronized (sDecoder) {
          // Native code fills the buffer through its file descriptor.
          successed = toBuffer(mId, buffer.getFd(), extra);
        }
        if (!successed) {
          // On failure the buffer is closed here, so a caller only ever owns a buffer that was
          // filled.
          buffer.close();
          return null;
        }
        return buffer;
      }
    }
    return null;
  }

  /**
   * Fills a buffer that the caller supplies, and the caller stays responsible for closing it.
   */
  public boolean toBuffer(NativeBuffer buffer, int extra) throws IOException {
    synchronized (mLock) {
      if (mId != 0) {
        synchronized (sDecoder) {
          return toBuffer(mId, buffer.getFd(), extra);
        }
      }
    }
    return false;
  }

  @Override
  public void close() {
    synchronized (mLock) {
      if (mId != 0) {
        try {
          close(mId);
        } finally {
          // The handle is zeroed even if the native close throws, so a second close or a later
          // call never reaches the stale handle.
          mId = 0;
        }
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Releases the native handle if the caller never called close.
      close();
    } finally {
      super.finalize();
    }
  }

  private static native int open(String path, int sizeLimit, int minDelay) throws IOException;

  private static native long getDuration(int id);

  private static native long getPosition(int id);

  private static native void setRotation(int id, int rotation);

  private static native int getRotation(int id);

  private static native int getDelay(int id);

  private static native int getWidth(int id);

  private static native int getHeight(int id);

  private static native int getPixelFormat(int id);

  private static native boolean getThumb(int id, Bitmap bitmap);

  private static native boolean nextBitmap(int id, Bitmap bitmap, boolean exactMode);

  private static native boolean nextFrame(
      int id, byte[] dst, int size, int format, int width, int height);

  private static native void seekByTime(int id, long time);

  private static native boolean toBuffer(int id, int fd, int extra);

  private static native void close(int id);

  static {
    // The library has to load before any native method in this class is called.
    System.loadLibrary("core");
    sDecoder = new Object();
  }
}
