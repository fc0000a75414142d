/*
 * Drives the app's screen capture under Robolectric. A page call asks for capture and the activity
 * opens the consent screen; the test answers it with ScreenCaptureConsent's granted projection,
 * and the activity starts ScreenService with the chosen settings as extras. The service's output
 * is read in one of two ways: as scripts evaluated in the page for a share, or as messages on the
 * first port of the channel created for a stream. The helpers below read the shared page field, so
 * they must run after a page call has opened the consent screen.
 */
package com.weltetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;

import com.weltetor.stubs.ScreenCaptureConsent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;

/** Jobs 14 and 15: screen share to window callbacks and the screen stream over a MessagePort. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Reassigned in scalesTheCaptureDownToMaxSide after the qualifiers change, so the helpers read
     * the field each time instead of holding a copy.
     */
    Page page = new Page();
    final ScreenCaptureConsent.Projection projection = new ScreenCaptureConsent.Projection();

    /** Answers the consent screen with a grant; returns the service start the activity sends. */
    Intent allowed() {
        // Takes the pending consent request, which the preceding startScreenShare or
        // startScreenStream call must have launched.
        Intent asked = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(asked, Activity.RESULT_OK, ScreenCaptureConsent.allow(projection));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    ServiceController<ScreenService> consent() {
        // Runs onCreate and then onStartCommand with startId 1; the stop action in the first test
        // arrives later as startId 2.
        return Robolectric.buildService(ScreenService.class, allowed()).create().startCommand(0, 1);
    }

    /**
     * A cancelled result with no data, which the app reports to the page as a 'denied' end.
     */
    void deny() {
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
    }

    /** Collects the scripts the page gets until one starts with each of the given prefixes. */
    List<String> until(String... prefixes) {
        // Each poll's scripts are added to what was already collected, so a prefix matched on an
        // earlier poll still counts.
        List<String> seen = new ArrayList<>();
        Page.await(() -> {
            seen.addAll(page.scripts());
            // The condition stays false while any prefix has no matching script yet.
            for (String p : prefixes) if (seen.stream().noneMatch(s -> s.startsWith(p))) return false;
            return true;
        });
        return seen;
    }

    /**
     * Compares the blue, green and red bytes, ignoring alpha, allowing JPEG drift below 12 in
     * each. For example, want 0xFF0000 and got 0xF60402 give differences of 9, 4 and 2, which
     * pass.
     */
    static void assertColor(int want, int got) {
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Integer.toHexString(got), Math.abs((want >> shift & 255) - (got >> shift & 255)) < 12);
    }

    @Test
    public void sharesTheWindowsPixelsAndAudioUntilStopped() throws Exception {
        View red = new View(page.activity);
        red.setBackgroundColor(Color.RED);
        ((ViewGroup) page.activity.findViewById(android.R.id.content)).addView(red, new ViewGroup.LayoutParams(100, 100));
        // Drains the scripts from page load, so the ones read below come from the share.
        page.scripts();
        // The arguments are maxSide and fps; the clamp test shows them capped at 1920 and 20.
        page.call("startScreenShare", 1280, 10);
        ServiceController<ScreenService> service = consent();
        assertEquals(3, shadowOf(service.get()).getLastForegroundNotificationId());
        List<String> seen = until("window.__vzScreenFrame&&window.__vzScreenFrame('", "window.__vzScreenAudio&&window.__vzScreenAudio('");
        String frame = seen.stream().filter(s -> s.contains("__vzScreenFrame('")).findFirst().get();
        // Turns "('B64',320,470)" into "B64',320,470", and the split gives ["B64", "320", "470"].
        String[] parts = frame.substring(frame.indexOf("('") + 2, frame.length() - 1).split("',|,");
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.decode(parts[0], 0)));
        assertEquals(parts[1] + "x" + parts[2], jpeg.getWidth() + "x" + jpeg.getHeight());
        // The default screen is 320x470, below maxSide 1280, so it is not scaled.
        assertEquals("320x470", parts[1] + "x" + parts[2]);
        // (50,50) lies inside the 100x100 red view; (300,450) lies outside it, on the window's own
        // background.
        assertColor(Color.RED, jpeg.getRGB(50, 50));
        assertColor(0x13151b, jpeg.getRGB(300, 450));

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Detener", n.actions[0].title);
        // Sends the notification's stop action to the service as a second start command.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.get().onDestroy(); // as the system does, without running the frames still queued
        assertEquals("window.__vzScreenEnded&&window.__vzScreenEnded('stopped')", page.shadow().getLastEvaluatedJavascript());
        page.scripts();
        // A second request, this time refused, ends with 'denied' instead.
        page.call("startScreenShare", 1280, 10);
        deny();
        assertEquals("window.__vzScreenEnded&&window.__vzScreenEnded('denied')", page.shadow().getLastEvaluatedJavascript());
    }

    @Test
    public void streamsJpegOverThePortWithoutAnH264EncoderUntilTheProjectionEnds() throws Exception {
        // Robolectric offers no video/avc encoder, so the h264 request falls back to JPEG and the
        // info message names the reason.
        page.call("startScreenStream", "{\"mode\":\"h264\",\"maxSide\":1280,\"fps\":15}");
        // Messages the app sends appear on ports[0]; the test posts its control words on ports[1].
        RoboWebMessagePort[] ports = page.shadow().getCreatedPorts().get(0);
        ServiceController<ScreenService> service = consent();
        Page.await(() -> {
            page.scripts();
            List<String> sent = ports[0].getOutgoingMessages();
            return sent.stream().anyMatch(m -> m.startsWith("a")) && sent.stream().anyMatch(m -> m.startsWith("j"));
        });
        List<String> out = ports[0].getOutgoingMessages();
        // The info message starts with "i" and holds JSON; the fallback field is empty when the
        // requested mode was used.
        assertEquals("i{\"mode\":\"jpeg\",\"width\":320,\"height\":470,\"fallback\":\"no encoder for video/avc on this device\"}", mode(out));
        // Frame messages are "j" + width|height|base64, and "/9j/" is how a JPEG's starting bytes
        // look in base64.
        assertTrue(out.stream().anyMatch(m -> m.startsWith("j320|470|/9j/")));
        ports[1].postMessage(new WebMessage("key"));
        assertTrue(ScreenService.keyRequested);
        ports[1].postMessage(new WebMessage("stop"));
        assertEquals(ScreenService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Revokes the projection as the system would; the service has to notice and stop itself.
        projection.stop();
        Page.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        page.scripts();
        out = ports[0].getOutgoingMessages();
        // The last message is "e", sent before the port is closed.
        assertEquals("e", out.get(out.size() - 1));
        assertTrue(ports[0].isClosed());

        page.call("startScreenStream", "{}");
        deny();
        page.scripts();
        // A refusal goes out on the new channel's first port as "e" followed by the reason.
        assertEquals("edenied", page.shadow().getCreatedPorts().get(1)[0].getOutgoingMessages().get(0));
    }

    @Test
    public void clampsTheSettingsAndFallsBackToJpegOnBadJson() {
        // maxSide is clamped to 480..1920, fps to 1..30 and bitrate to 500000..8000000. Any mode
        // but h264 becomes jpeg, and unparsable JSON yields the same settings as the second case.
        String[][] cases = {{"{\"mode\":\"h264\",\"maxSide\":9000,\"fps\":99,\"bitrate\":1}", "1920 30 500000 h264"},
                {"{\"maxSide\":1,\"fps\":0,\"bitrate\":99000000}", "480 1 8000000 jpeg"}, {"{bad", "480 1 8000000 jpeg"}};
        for (String[] c : cases) {
            page.call("startScreenStream", c[0]);
            Intent start = allowed();
            assertEquals(c[1], start.getIntExtra("maxSide", 0) + " " + start.getIntExtra("fps", 0) + " "
                    + start.getIntExtra("bitrate", 0) + " " + start.getStringExtra("mode"));
        }
        // The share path caps fps at 20 rather than 30 and has no h264 mode.
        page.call("startScreenShare", 5000, 50);
        Intent start = allowed();
        assertEquals("1920 20 jpeg", start.getIntExtra("maxSide", 0) + " " + start.getIntExtra("fps", 0) + " " + start.getStringExtra("mode"));
    }

    /**
     * Returns the first info message, or null until one has been sent.
     */
    static String mode(List<String> messages) {
        return messages.stream().filter(m -> m.startsWith("i{\"mode\"")).findFirst().orElse(null);
    }

    @Test
    public void scalesTheCaptureDownToMaxSide() {
        // At mdpi, 1080x2400 dp is 1080x2400 pixels; fitting the longer side to 1280 gives 1080 *
        // 1280 / 2400 = 576 for the width.
        RuntimeEnvironment.setQualifiers("w1080dp-h2400dp-mdpi");
        page = new Page();
        page.call("startScreenStream", "{\"maxSide\":1280}");
        ServiceController<ScreenService> service = consent();
        RoboWebMessagePort port = page.shadow().getCreatedPorts().get(0)[0];
        Page.await(() -> { page.scripts(); return mode(port.getOutgoingMessages()) != null; });
        assertEquals("i{\"mode\":\"jpeg\",\"width\":576,\"height\":1280,\"fallback\":\"\"}", mode(port.getOutgoingMessages()));
        service.destroy();
    }
}
