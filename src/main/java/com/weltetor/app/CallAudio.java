/*
 * Sets up call audio as a start/stop pair. start requests voice focus, saves the current mode and
 * switches to communication mode, registers a device listener and takes a Wi-Fi lock; stop undoes
 * each of those. The output choice lives in route, which start, setSpeaker and every device add or
 * remove all call, and route does nothing unless the object is active. The active flag turns a
 * repeated start or stop into a no-op, so each acts once per call.
 */
package com.weltetor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;

// Audio de la llamada: foco de audio, modo de comunicación y elección de
// salida (auriculares, auricular interno o altavoz). Mientras dura la llamada
// también sostiene un WifiLock de baja latencia / alto rendimiento.
final class CallAudio {
  private AudioManager audio;
  private AudioFocusRequest focus;
  private WifiManager.WifiLock wifiLock;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The user's speaker preference. It only decides the output when no headset is found, and it
   * defaults to the loudspeaker.
   */
  private boolean speaker = true;
  private boolean active;
  /**
   * The mode in force before start, written back by stop.
   */
  private int savedMode = AudioManager.MODE_NORMAL;

  CallAudio(Context ctx) {
    audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    wifiManager = (WifiManager) ctx.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
  }
  /**
   * Taken from the application context rather than the caller's context, and assigned once in the
   * constructor.
   */
  private final WifiManager wifiManager;

  void start() {
    if (active) return;
    // Set before route runs below, because route returns early while inactive.
    active = true;
    AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attrs).setWillPauseWhenDucked(false)
        .setOnAudioFocusChangeListener(c -> {}).build();
    try { audio.requestAudioFocus(focus); } catch (Exception e) {}
    // Read before switching to communication mode, so stop returns to the device's earlier mode
    // and not to the communication mode itself.
    savedMode = audio.getMode();
    try { audio.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception e) {}
    // Device callbacks are delivered on the main looper through the Handler field.
    audio.registerAudioDeviceCallback(devices, main);
    route();
    // Evita que la wifi entre en ahorro de energía durante la llamada.
    try {
      int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
          : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
      // If creating or acquiring the lock fails, the field is nulled so stop skips the release.
      wifiLock = wifiManager.createWifiLock(mode, "weltetor:call");
      // The lock is not reference-counted, so the single release in stop frees it however often
      // acquire ran.
      wifiLock.setReferenceCounted(false);
      wifiLock.acquire();
    } catch (Exception e) { wifiLock = null; }
  }

  void stop() {
    if (!active) return;
    active = false;
    // Unregistered first, so no device event can re-route while routing is being torn down.
    audio.unregisterAudioDeviceCallback(devices);
    try {
      // On API 31 and later the explicit communication device is cleared. Older versions instead
      // turn off Bluetooth SCO and any speakerphone that route turned on.
      if (Build.VERSION.SDK_INT >= 31) {
        audio.clearCommunicationDevice();
      } else {
        if (audio.isBluetoothScoOn()) {
          audio.setBluetoothScoOn(false);
          audio.stopBluetoothSco();
        }
        audio.setSpeakerphoneOn(false);
      }
      audio.setMode(savedMode);
    } catch (Exception e) {}
    if (focus != null) audio.abandonAudioFocusRequest(focus);
    focus = null;
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    wifiLock = null;
  }

  void setSpeaker(boolean on) {
    speaker = on;
    // Before start or after stop only the preference is stored; it takes effect at the next route.
    if (active) route();
  }

  // Auriculares (Bluetooth, cable, USB, BLE) ganan al altavoz.
  private static boolean headset(int t) {
    return t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        || t == AudioDeviceInfo.TYPE_USB_HEADSET
        || (Build.VERSION.SDK_INT >= 31
            && t == AudioDeviceInfo.TYPE_BLE_HEADSET);
  }

  // Se dispara al conectar o desconectar un dispositivo para volver a
  // elegir la salida del audio.
  private final AudioDeviceCallback devices = new AudioDeviceCallback() {
    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { route(); }
    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] a) { route(); }
  };

  private void route() {
    if (!active) return;
    try {
      if (Build.VERSION.SDK_INT >= 31) {
        // On API 31 and later the choice goes through the communication-device list. The first
        // headset in list order wins, else the built-in speaker or earpiece per the preference. If
        // neither is listed, setCommunicationDevice is not called and the current device stays.
        List<AudioDeviceInfo> list = audio.getAvailableCommunicationDevices();
        // Cual sea el auricular (BT, cable, USB), gana; si no, auricular
        // interno o altavoz según el botón del usuario.
        AudioDeviceInfo pick = null;
        for (AudioDeviceInfo d : list) {
          if (headset(d.getType())) { pick = d; break; }
        }
        if (pick == null) {
          int want = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                             : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
          for (AudioDeviceInfo d : list) {
            if (d.getType() == want) { pick = d; break; }
          }
        }
        if (pick != null) audio.setCommunicationDevice(pick);
        return;
      }
      // On older versions bt marks a Bluetooth SCO output and head marks any other headset type;
      // SCO wins over everything.
      boolean bt = false, head = false;
      for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int t = d.getType();
        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) bt = true;
        else if (headset(t)) head = true;
      }
      if (bt) {
        audio.setSpeakerphoneOn(false);
        audio.startBluetoothSco();
        audio.setBluetoothScoOn(true);
      } else {
        if (audio.isBluetoothScoOn()) {
          audio.setBluetoothScoOn(false);
          audio.stopBluetoothSco();
        }
        // The loudspeaker is used only with no wired headset and the preference on. For example,
        // speaker=true with wired headphones plugged in gives setSpeakerphoneOn(false).
        audio.setSpeakerphoneOn(!head && speaker);
      }
    } catch (Exception e) {}
  }

}
