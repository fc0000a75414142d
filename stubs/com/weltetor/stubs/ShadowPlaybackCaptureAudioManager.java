/*
 * Stand-in for the device's playback capture, which Robolectric's audio service refuses: an audio
 * policy registers, so AudioRecord.Builder builds a playback-capture recorder, and that recorder
 * reads the device's playback mix in real time. Nothing plays here, so the mix is silence.
 */
package com.weltetor.stubs;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioPolicy;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

@Implements(AudioManager.class)
public class ShadowPlaybackCaptureAudioManager extends ShadowAudioManager {
  @Implementation(minSdk = 29)
  protected static int registerAudioPolicyStatic(AudioPolicy policy) {
    policy.setRegistration("playback-capture:" + System.identityHashCode(policy));
    ShadowAudioRecord.setSourceProvider(record -> record.getAudioSource() != MediaRecorder.AudioSource.REMOTE_SUBMIX
        ? new ShadowAudioRecord.AudioRecordSource() {}
        : new ShadowAudioRecord.AudioRecordSource() {
          /** Blocks for as long as the samples last, as a device's recorder does. */
          @Override public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
            Arrays.fill(buf, offset, offset + size, (short) 0);
            try {
              Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount()));
            } catch (InterruptedException stopped) {
              Thread.currentThread().interrupt();
              return 0;
            }
            return size;
          }
        });
    return AudioManager.SUCCESS;
  }
}
