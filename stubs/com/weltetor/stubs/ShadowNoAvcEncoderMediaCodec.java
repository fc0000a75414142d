/*
 * Stand-in for a device without a hardware H.264 encoder: Robolectric's codec for video/avc is a
 * pass-through without an input surface, so here creating that encoder fails as it does on such a
 * device. Other codecs stay Robolectric's.
 */
package com.weltetor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(MediaCodec.class)
public class ShadowNoAvcEncoderMediaCodec extends ShadowMediaCodec {
  @Implementation
  protected static MediaCodec createEncoderByType(String type) throws IOException {
    if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)) {
      throw new IOException("no encoder for " + type + " on this device");
    }
    return reflector(MediaCodecReflector.class).createEncoderByType(type);
  }

  @ForType(MediaCodec.class)
  interface MediaCodecReflector {
    @Static
    @Direct
    MediaCodec createEncoderByType(String type) throws IOException;
  }
}
