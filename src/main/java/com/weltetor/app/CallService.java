/*
 * Foreground service for an ongoing voice call. Each start command rebuilds a low-importance
 * notification that opens MainActivity, then enters the foreground with the microphone type and,
 * when allowed, the camera type, and then holds a partial wake lock. If entering the foreground
 * fails, it retries without the camera type and otherwise stops itself. The wake lock is released
 * in onDestroy.
 */
package com.weltetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// Servicio en primer plano: mantiene viva la llamada mientras la app está en
// segundo plano.
public class CallService extends Service {

  private static final String CHANNEL = "calls";
  private PowerManager.WakeLock lock;
  /**
   * Caller-supplied text shown under the fixed heading, kept between start commands.
   */
  private String title;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Llamadas de voz",
            NotificationManager.IMPORTANCE_LOW));

    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE);

    // A command with update=true keeps the earlier title once one is set. Any other command, or
    // the first one, takes the "title" extra, or a fixed default when that extra is absent.
    if (intent == null || !intent.getBooleanExtra("update", false)
        || title == null) {
      title = intent != null && intent.getStringExtra("title") != null
          ? intent.getStringExtra("title") : "Weltetor";
    }

    // El tipo cámara solo se pide si viene marcado y el permiso está concedido.
    boolean camera = intent != null && intent.getBooleanExtra("camera", false)
        && checkSelfPermission(android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;

    Notification notif = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("En una llamada de voz")
        .setContentText(title)
        .setContentIntent(pi).setOngoing(true)
        .setCategory(Notification.CATEGORY_CALL).build();
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        // Notification id 1 is shared by every start command, so each one replaces the same
        // notification; MusicService uses 2.
        startForeground(1, notif,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | (camera ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
      } else {
        startForeground(1, notif);
      }
    } catch (Exception e) {
      // Si el tipo cámara es rechazado, reintentar solo con micrófono.
      if (camera) {
        try {
          if (Build.VERSION.SDK_INT >= 30) {
            // The second attempt drops the camera type, since the camera flag is the only reason
            // to retry.
            startForeground(1, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
          } else {
            startForeground(1, notif);
          }
          return START_NOT_STICKY;
        } catch (Exception ignored) {}
      }
      // Si el sistema nos niega quedarnos en primer plano, salir calladito en
      // vez de reventar.
      stopSelf();
      return START_NOT_STICKY;
    }

    // La CPU tiene que seguir corriendo con la pantalla apagada.
    if (lock == null) {
      // Created only once per service instance, so later start commands neither re-acquire it nor
      // extend its timeout. It releases itself after 6 h (21,600,000 ms) if onDestroy never runs.
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weltetor:call");
      lock.acquire(6 * 60 * 60 * 1000L);   // techo de seguridad: 6 horas
    }
    // Not sticky: if the process is killed, the system does not restart the service.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (lock != null && lock.isHeld()) lock.release();
    lock = null;
    super.onDestroy();
  }
}
