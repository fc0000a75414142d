/*
 * Drives the app's call and music features through the page's bridge and checks what Android sees:
 * the audio mode, audio focus, the chosen communication device, and the foreground services the
 * bridge starts, updates and stops. Each test builds a Page (a running MainActivity), calls bridge
 * methods by name, and then reads state back from the shadow AudioManager, the application's
 * started and stopped service queues and the service shadows. Robolectric only records a service
 * start, so run replays the recorded intent to create and start the service for real.
 */
package com.weltetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 10 and 11: voice call and music in the background. */
@RunWith(RobolectricTestRunner.class)
public class CallAndMusicTest {
    /**
     * JUnit builds a new instance for each test, so these fields always belong to the current
     * test's application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = app.getSystemService(AudioManager.class);
    final ShadowAudioManager shadowAudio = shadowOf(audio);

    /**
     * Only the type is set; tests keep each device in a local so the app's pick can be compared
     * against that same object.
     */
    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /** Starts the service with the intent the activity sent, as the system does. */
    static <T extends android.app.Service> ServiceController<T> run(Class<T> type, Intent sent) {
        // Fails the test if the bridge started some other service; the command is then delivered
        // with flags 0 and start id 1.
        assertEquals(type.getName(), sent.getComponent().getClassName());
        return Robolectric.buildService(type, sent).create().startCommand(0, 1);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a wrong
        // notification fails as a readable mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void callTakesAudioAndRunsItsServiceUntilHangUp() {
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        // No setSpeaker call comes first, and the earpiece is listed first, yet the speaker is
        // expected below, so the default preference picks the speaker.
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), speaker));
        Page page = new Page();
        page.call("setInCall", true, "Ana");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowAudio.getLastAudioFocusRequest().durationHint);
        assertEquals(speaker, audio.getCommunicationDevice());

        // Replays the start request the bridge queued; the foreground id and notification texts
        // come from that service run.
        CallService service = run(CallService.class, shadowOf(app).getNextStartedService()).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("En una llamada de voz", text(n, Notification.EXTRA_TITLE));
        assertEquals("Ana", text(n, Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Camera permission is granted first; the bridge then sends the running service a second
        // start marked camera and update.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page.call("setCallCamera", true);
        Intent update = shadowOf(app).getNextStartedService();
        assertTrue(update.getBooleanExtra("camera", false) && update.getBooleanExtra("update", false));

        // Hanging up has to undo all of the setup: mode back to normal, device cleared, focus
        // abandoned and the service stopped.
        page.call("setInCall", false, "Ana");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertTrue(shadowAudio.getLastAbandonedAudioFocusRequest() != null);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void headsetWinsElseTheSpeakerPreferenceChoosesTheOutput() {
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowAudio.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        Page page = new Page();
        // The speaker preference is off before the call starts, so only the earpiece fits.
        page.call("setSpeaker", false);
        page.call("setInCall", true, "Ana");
        assertEquals(earpiece, audio.getCommunicationDevice());
        shadowAudio.addAvailableCommunicationDevice(headset, true);
        // Adding the headset with notify set posts the device callback to the main looper; idling
        // runs it so the app can react.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(headset, audio.getCommunicationDevice());
        // A present headset still wins after the speaker preference is turned on.
        page.call("setSpeaker", true);
        assertEquals(headset, audio.getCommunicationDevice());
        shadowAudio.removeAvailableCommunicationDevice(headset, true);
        // Once the headset is gone, the output falls back to the now-on speaker preference.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(speaker, audio.getCommunicationDevice());
    }

    @Test
    public void callServiceKeepsItsTitleOnUpdateAndStopsWhenRefusedTheForeground() {
        Intent start = new Intent(app, CallService.class).putExtra("title", "Ana");
        ServiceController<CallService> call = run(CallService.class, start);
        // An update carrying a different title, as start id 2, must leave the shown text at the
        // first title.
        call.withIntent(new Intent(start).putExtra("title", "Weltetor").putExtra("update", true)).startCommand(0, 2);
        assertEquals("Ana", text(shadowOf(call.get()).getLastForegroundNotification(), Notification.EXTRA_TEXT));

        // Created but not started, so the shadow can make startForeground throw before
        // onStartCommand runs; the service must stop itself and not propagate the exception.
        CallService refused = Robolectric.buildService(CallService.class, start).create().get();
        shadowOf(refused).setThrowInStartForeground(new IllegalStateException("not allowed"));
        refused.onStartCommand(start, 0, 1);
        assertTrue(shadowOf(refused).isStoppedBySelf());
    }

    @Test
    public void musicRunsItsServiceAndANewTitleOnlyUpdatesIt() {
        Page page = new Page();
        page.call("setMusic", true, "Song");
        MusicService service = run(MusicService.class, shadowOf(app).getNextStartedService()).get();
        // Music uses id 2, not the call's 1, so the two foreground notifications have different
        // ids.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song", text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TITLE));

        // While music is already on, a new title posts no new start and instead reposts
        // notification 2 with that title.
        page.call("setMusic", true, "Song2");
        assertNull(shadowOf(app).getNextStartedService());
        Notification updated = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Song2", text(updated, Notification.EXTRA_TITLE));

        page.call("setMusic", false, "Song2");
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
