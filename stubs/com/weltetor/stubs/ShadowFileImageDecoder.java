/*
 * Stand-in for the device's image decoder where Robolectric's legacy one stops short: an image
 * handed in as a file descriptor (as ContentResolver.loadThumbnail hands it) is read and decoded
 * through the byte-array path, and sampled sizes are answered, so setTargetSampleSize works.
 */
package com.weltetor.stubs;

import android.graphics.ImageDecoder;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 30)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
  /** Each open decoder's full size, by its native pointer. */
  private static final Map<Long, Size> SIZES = new ConcurrentHashMap<>();

  @Implementation
  protected static ImageDecoder nCreate(byte[] data, int offset, int length, boolean preferAnimation,
      ImageDecoder.Source src) throws IOException {
    ImageDecoder decoder = ShadowImageDecoder.nCreate(data, offset, length, preferAnimation, src);
    if (decoder != null) {
      long ptr = ReflectionHelpers.getField(decoder, "mNativePtr");
      int width = ReflectionHelpers.getField(decoder, "mWidth");
      int height = ReflectionHelpers.getField(decoder, "mHeight");
      SIZES.put(ptr, new Size(width, height));
    }
    return decoder;
  }

  /** Reads the image from the descriptor's position, up to length bytes when that is known. */
  @Implementation
  protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
      ImageDecoder.Source src) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Not closed: the descriptor stays its owner's.
    FileInputStream in = new FileInputStream(fd);
    byte[] buf = new byte[8192];
    long left = length < 0 ? Long.MAX_VALUE : length;
    for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
      bytes.write(buf, 0, n);
    }
    return nCreate(bytes.toByteArray(), 0, bytes.size(), preferAnimation, src);
  }

  /** As the device's decoders sample: each side divided by the sample size, at least 1. */
  @Implementation
  protected static Size nGetSampledSize(long ptr, int sampleSize) {
    Size full = SIZES.get(ptr);
    if (full == null) throw new UnsupportedOperationException("nGetSampledSize");
    return new Size(Math.max(1, full.getWidth() / sampleSize), Math.max(1, full.getHeight() / sampleSize));
  }

  @Implementation
  protected static void nClose(long ptr) {
    SIZES.remove(ptr);
    ShadowImageDecoder.nClose(ptr);
  }
}
