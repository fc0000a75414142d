/*
 * Foreground service that keeps music playing in the background. It shows a low-importance
 * notification that opens MainActivity, enters the foreground as media playback and holds a
 * partial wake lock until destroyed. The static notification and update methods let other code
 * rebuild or replace that notification by id without restarting the service.
 */
package com.weltetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// Servicio en primer plano para que la música siga sonando con la app en
// segundo plano.
public class MusicService extends Service {

  private static final String CHANNEL = "music";
  private static final int ID = 2;   // el 1 es la llamada de voz
  private PowerManager.WakeLock lock;

  /**
   * Creates the channel on every call, so update works even before the service has run. A null or
   * empty item falls back to a fixed default title.
   */
  static Notification notification(Context c, String item) {
    NotificationManager nm = (NotificationManager)
        c.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Tu música",
            NotificationManager.IMPORTANCE_LOW));
    PendingIntent pi = PendingIntent.getActivity(c, 0,
        new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(c, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(item == null || item.isEmpty() ? "Weltetor" : item)
        .setContentText("Tu música suena en Weltetor")
        .setContentIntent(pi).setOngoing(true)
        .setCategory(Notification.CATEGORY_TRANSPORT).build();
  }

  /** Actualiza el título anunciado al cambiar de pista, sin reiniciar nada. */
  static void update(Context c, String item) {
    // Posting under the service's id replaces the current notification in place; any failure is
    // ignored.
    try {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(ID, notification(c, item));
    } catch (Exception e) {}
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String item = intent == null ? null : intent.getStringExtra("title");
    Notification notif = notification(this, item);
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(ID, notif);
      }
    } catch (Exception e) {
      // If the foreground start is refused, the service stops itself instead of throwing.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Taken once per instance with the same 6 h ceiling as the call service, so repeated starts
    // don't renew it.
    if (lock == null) {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weltetor:music");
      lock.acquire(6 * 60 * 60 * 1000L);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (lock != null && lock.isHeld()) lock.release();
    lock = null;
    super.onDestroy();
  }
}
