/*
 * Stand-in for the pixels of an image that an ImageReader hands out, which legacy graphics leave
 * without planes: the image gets one RGBA plane holding the last frame that
 * ShadowCompositedVirtualDisplay painted into the reader's surface, in native byte order as the
 * device's buffers are.
 */
package com.weltetor.stubs;

import android.graphics.Bitmap;
import android.media.ImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCompositedImage extends ShadowImageReader.ShadowSurfaceImage {
  @RealObject private Object image;

  @Implementation
  protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
    ImageReader reader = ReflectionHelpers.getField(image, "this$0");
    int width = reader.getWidth(), height = reader.getHeight();
    ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    Bitmap frame = ShadowCompositedVirtualDisplay.FRAMES.get(reader.getSurface());
    if (frame != null && frame.getWidth() == width && frame.getHeight() == height) {
      frame.copyPixelsToBuffer(pixels);
      pixels.rewind();
    }
    Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
    Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
    plane.setAccessible(true);
    Object planes = Array.newInstance(type, 1);
    Array.set(planes, 0, plane.newInstance(image, width * 4, 4, pixels));
    return planes;
  }
}
