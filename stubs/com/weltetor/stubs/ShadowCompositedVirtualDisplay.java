/*
 * Stand-in for the device's display compositor, which Robolectric lacks: while a virtual display
 * with a Surface exists, about 30 times a second it paints the top window into that Surface
 * (through lockCanvas and unlockCanvasAndPost, which is what makes an ImageReader's surface hand
 * out an image). A frame holds the background colours of the window's views at their places,
 * scaled to the display. ShadowCompositedImage
 * gives each image a plane that holds the last frame's pixels.
 */
package com.weltetor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(VirtualDisplay.class)
public class ShadowCompositedVirtualDisplay {
  /** The last frame painted into each surface. */
  static final Map<Surface, Bitmap> FRAMES = new ConcurrentHashMap<>();

  @RealObject private VirtualDisplay real;
  private Thread painter;

  @Implementation
  protected void __constructor__(DisplayManagerGlobal global, Display display,
      IVirtualDisplayCallback token, Surface surface) {
    Shadow.invokeConstructor(VirtualDisplay.class, real,
        ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
        ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
    if (surface == null || display == null) return;
    Point size = new Point();
    display.getRealSize(size);
    painter = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        compose(surface, size.x, size.y);
        try {
          Thread.sleep(33);
        } catch (InterruptedException released) {
          return;
        }
      }
    }, "compositor");
    painter.setDaemon(true);
    painter.start();
  }

  @Implementation
  protected void release() {
    if (painter != null) painter.interrupt();
    if (real.getSurface() != null) FRAMES.remove(real.getSurface());
    reflector(VirtualDisplayReflector.class, real).release();
  }

  /** Paints the top window, scaled to width x height, and posts it to the surface. */
  private static void compose(Surface surface, int width, int height) {
    try {
      List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
      View top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
      if (top == null || top.getWidth() == 0 || top.getHeight() == 0) return;
      Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      paint(new Canvas(frame), top, width / (float) top.getWidth(), height / (float) top.getHeight());
      Canvas canvas = surface.lockCanvas(null);
      canvas.drawBitmap(frame, 0, 0, null);
      FRAMES.put(surface, frame);
      surface.unlockCanvasAndPost(canvas);
    } catch (RuntimeException windowChanging) {
      // The window changed while it was read: this frame is skipped.
    }
  }

  /** Legacy canvases outline rectangles but paint bitmaps, so each colour is a solid bitmap. */
  private static void paint(Canvas canvas, View view, float sx, float sy) {
    if (view.getVisibility() != View.VISIBLE) return;
    int[] at = new int[2];
    view.getLocationInWindow(at);
    int width = Math.round(view.getWidth() * sx), height = Math.round(view.getHeight() * sy);
    if (view.getBackground() instanceof ColorDrawable && width > 0 && height > 0) {
      Bitmap solid = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      solid.eraseColor(((ColorDrawable) view.getBackground()).getColor());
      canvas.drawBitmap(solid, Math.round(at[0] * sx), Math.round(at[1] * sy), null);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) paint(canvas, group.getChildAt(i), sx, sy);
    }
  }

  @ForType(VirtualDisplay.class)
  interface VirtualDisplayReflector {
    @Direct
    void release();
  }
}
