/*
 * Checks the bridge's notify, clearNotification, speak and stopSpeech calls. Notifier posts from
 * another thread, so post waits until the shadow NotificationManager holds a new object under the
 * tag with id 1; tests then read channels, intents and messaging lines back from it. Speech runs
 * on the shadow TextToSpeech, and the test completes its init by hand before checking spoken text,
 * language, voice and the done callback script.
 */
package com.weltetor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 13 and 16: notifications and narration. */
@RunWith(RobolectricTestRunner.class)
public class NotifyAndSpeechTest {
    final ShadowNotificationManager notifications =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    /** Posts as the page does and waits for Notifier's thread to post it. */
    Notification post(Page page, String kind, String tag, String body) {
        // Compared by reference, and may be null, so a repost under the same tag counts only once
        // a different object is stored.
        Notification before = notifications.getNotification(tag, 1);
        page.call("notify", "{\"kind\":\"" + kind + "\",\"tag\":\"" + tag + "\",\"title\":\"Ana\",\"body\":\""
                + body + "\",\"context\":\"Sala\",\"href\":\"/c/1\"}");
        Page.await(() -> notifications.getNotification(tag, 1) != before);
        return notifications.getNotification(tag, 1);
    }

    @Test
    public void asksForThePermissionThenPostsAndATapOpensTheLinkInTheApp() {
        Page page = new Page();
        // Without POST_NOTIFICATIONS, notify asks for it and posts nothing.
        page.call("notify", "{\"kind\":\"friend\",\"tag\":\"f\"}");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, notifications.size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notification n = post(page, "friend", "f", "hola");
        // Delivering the tap's saved intent as a new intent makes the app open the href in the
        // page, JSON-quoted with its slashes escaped.
        page.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("!!(window.__vzOpen&&window.__vzOpen(\"\\/c\\/1\"))", page.shadow().getLastEvaluatedJavascript());

        page.call("clearNotification", "f");
        assertNull(notifications.getNotification("f", 1));
    }

    @Test
    public void postsEachKindOnItsChannelAndKeepsFiveChatLines() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page page = new Page();
        // Maps each kind to its expected channel; the kind doubles as the tag and as the failure
        // message.
        String[][] kinds = {{"dm", "messages"}, {"group", "messages"}, {"mention", "mentions"},
                {"reply", "mentions"}, {"keyword", "mentions"}, {"call", "calls_incoming"}, {"system", "social"}};
        for (String[] k : kinds) assertEquals(k[0], k[1], post(page, k[0], k[0], "x").getChannelId());
        Notification call = notifications.getNotification("call", 1);
        // An incoming call shows full screen and expires after 45 000 ms (45 s).
        assertTrue(call.fullScreenIntent != null && call.getTimeoutAfter() == 45_000);

        // Six posts go to the same "chat" tag; each line keeps only the text after " · ", and only
        // the last five remain, so m1 drops out.
        for (int i = 1; i <= 6; i++) post(page, "dm", "chat", i + " new messages · m" + i);
        List<Notification.MessagingStyle.Message> lines = Notification.MessagingStyle.Message
                .getMessagesFromBundleArray(notifications.getNotification("chat", 1).extras
                        .getParcelableArray(Notification.EXTRA_MESSAGES));
        assertEquals(Arrays.asList("m2", "m3", "m4", "m5", "m6"),
                lines.stream().map(m -> m.getText().toString()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void speaksTheChunksInTheChosenLanguageThenTellsThePage() {
        // Two de-AT voices are offered: a network one of high quality and a local one of normal
        // quality.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        ShadowTextToSpeech.addVoice(new Voice("net", Locale.forLanguageTag("de-AT"), Voice.QUALITY_HIGH, 0, true, null));
        ShadowTextToSpeech.addVoice(new Voice("local", Locale.forLanguageTag("de-AT"), Voice.QUALITY_NORMAL, 0, false, null));
        Page page = new Page();
        // speak is called before the engine is ready; completing init with SUCCESS must then speak
        // the queued chunks in order, in Spanish.
        page.call("speak", "{\"id\":7,\"chunks\":[\"hola\",\"mundo\"],\"lang\":\"es\",\"rate\":1.5}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("hola", "mundo"), shadowOf(tts).getSpokenTextList());
        assertEquals("es", shadowOf(tts).getCurrentLanguage().getLanguage());
        // The done callback for id 7 reaches the page after the chunks are spoken.
        assertTrue(page.scripts().contains("window.__vzNarratorDone&&window.__vzNarratorDone(7)"));

        page.call("speak", "{\"id\":32,\"chunks\":[\"Grüß Gott.\"],\"lang\":\"de-AT\"}");
        // The local voice is chosen over the network one despite its lower quality.
        assertEquals("local", shadowOf(tts).getCurrentVoice().getName());
        // With no chunks, the page is told it is done at once.
        page.call("speak", "{\"id\":8,\"chunks\":[]}");
        assertEquals("window.__vzNarratorDone&&window.__vzNarratorDone(8)", page.shadow().getLastEvaluatedJavascript());
        page.call("stopSpeech");
        assertTrue(shadowOf(tts).isStopped());
    }
}
