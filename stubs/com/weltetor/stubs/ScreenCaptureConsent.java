/*
 * Stand-in for the system's screen-capture consent screen and its media projection service, which
 * Robolectric lacks: allow() is the consent screen's answer when the user allows the capture, an
 * Intent whose extras hold a granted projection, as MediaProjectionManager.getMediaProjection
 * reads it. The projection may capture video and playback audio; stop() (the user or the system
 * revoking it) tells each registered callback onStop.
 */
package com.weltetor.stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScreenCaptureConsent {
  private ScreenCaptureConsent() {}

  /** The consent screen's result data when the user allows capturing the screen. */
  public static Intent allow(Projection projection) {
    Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
    return new Intent().putExtras(extras);
  }

  /** One granted projection, valid from its grant until stopped. */
  public static final class Projection extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;
    private ActivityOptions.LaunchCookie cookie;
    private int taskId = -1;

    @Override public void start(IMediaProjectionCallback callback) {
      registerCallback(callback);
    }

    /** Ends the projection and tells every callback, as a revoke does. */
    @Override public void stop() throws RemoteException {
      if (stopped) return;
      stopped = true;
      for (IMediaProjectionCallback c : callbacks) c.onStop();
    }

    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback c) { callbacks.add(c); }
    @Override public void unregisterCallback(IMediaProjectionCallback c) { callbacks.remove(c); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return cookie; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) { cookie = c; }
    @Override public int getTaskId() { return taskId; }
    @Override public void setTaskId(int id) { taskId = id; }
    @Override public boolean isValid() { return !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
  }
}
