/*
 * Tests what the activity and its WebView clients offer the page: downloads, file upload, camera
 * and mic grants for getUserMedia, video orientation and system bars, custom full-screen views,
 * picture-in-picture with the away signal, and APK updates. Each test builds a Page, drives
 * WebView callbacks through the listeners registered on the shadow or through the bridge, and
 * checks what the activity asked of the system through Robolectric shadows. No dialog is shown:
 * tests grant permissions on the application shadow and call onRequestPermissionsResult directly.
 */
package com.weltetor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 5-9 and 17: download, upload, camera and mic, video, picture-in-picture, update. */
@RunWith(RobolectricTestRunner.class)
public class PageFeaturesTest {
    static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    /** The page's getUserMedia request; records what the app grants or denies. */
    static class Media extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Media(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{AUDIO, VIDEO}; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Used to count enqueued downloads and inspect their headers and destination.
     */
    static ShadowDownloadManager downloads(Activity a) {
        return shadowOf((DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE));
    }

    /**
     * Grants at application level, so the app's permission checks see them as held.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void downloadsHttpsFilesWithUserAgentAndCookie() {
        Page page = new Page();
        // The cookie is set for the https origin the download uses, so the request should carry
        // it.
        CookieManager.getInstance().setCookie("https://webapp.example", "s=1");
        // A plain http URL is not enqueued.
        page.shadow().getDownloadListener().onDownloadStart("http://webapp.example/a.pdf", "UA", null, "application/pdf", 3);
        assertEquals(0, downloads(page.activity).getRequestCount());
        page.shadow().getDownloadListener().onDownloadStart("https://webapp.example/a.pdf", "UA", null, "application/pdf", 3);
        DownloadManager.Request r = downloads(page.activity).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(r).getRequestHeaders();
        // Header order is fixed: the user agent value first, then the Cookie.
        assertEquals("UA", headers.get(0).second);
        assertEquals(Pair.create("Cookie", "s=1"), headers.get(1));
        assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/a.pdf"));
    }

    @Test
    public void handsChosenFilesOrNothingToThePage() {
        Page page = new Page();
        Uri[][] got = new Uri[1][];
        WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // true means the app keeps the callback; whatever it hands to the page lands in got[0].
        assertTrue(page.shadow().getWebChromeClient().onShowFileChooser(page.web(), v -> got[0] = v, multiple));
        ShadowActivity.IntentForResult chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        // The app starts a chooser for result that wraps the real intent in EXTRA_INTENT, with
        // multiple selection allowed.
        Intent asked = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        // Both URIs from the ClipData reach the page in order.
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1"), Uri.parse("content://media/2")}, got[0]);

        page.shadow().getWebChromeClient().onShowFileChooser(page.web(), v -> got[0] = v, multiple);
        chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        // A cancel delivers null to the page instead of leaving the callback waiting.
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void grantsCameraAndMicToAppOriginsAfterThePromptThenAsksForNotifications() {
        Page page = new Page();
        Media other = new Media("https://evil.example");
        // A foreign origin is denied at once, without a prompt.
        page.shadow().getWebChromeClient().onPermissionRequest(other);
        assertTrue(other.denied);

        Media media = new Media("https://webapp.example");
        page.shadow().getWebChromeClient().onPermissionRequest(media);
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // An app origin prompts for RECORD_AUDIO then CAMERA, the order the result array below
        // follows.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Music wants the notification permission, but that prompt waits; the last request is
        // still the media one.
        page.call("setMusic", true, "Song"); // its notification prompt waits for the media prompt
        assertEquals(asked, shadowOf(page.activity).getLastRequestedPermission());

        grant(Manifest.permission.CAMERA);
        // -1 (denied) for audio and 0 (granted) for camera grant only VIDEO; the queued
        // notification prompt then appears.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, 0});
        assertArrayEquals(new String[]{VIDEO}, media.granted);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.RECORD_AUDIO);
        Media held = new Media("https://webapp.example");
        // With both permissions already held, a new request is granted in full with no prompt.
        page.shadow().getWebChromeClient().onPermissionRequest(held);
        assertArrayEquals(new String[]{AUDIO, VIDEO}, held.granted);
    }

    @Test
    public void videoSetsOrientationAndBarsAndRotationFollows() {
        Page page = new Page();
        page.call("setVideoMode", true, false, true);
        // The mode change is posted, so the main looper is drained before the orientation is read.
        page.scripts();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.activity.getRequestedOrientation());
        // This combination asks for sensor landscape and hides the system bars.
        page.call("setVideoMode", true, true, true);
        page.scripts();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        assertFalse(barsShown(page));

        // Orientation is unlocked and the bars come back in portrait, while rotating to landscape
        // hides them again.
        page.call("setVideoMode", true, true, false);
        page.scripts();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
        assertTrue(barsShown(page));
        RuntimeEnvironment.setQualifiers("+land");
        page.activity.onConfigurationChanged(page.activity.getResources().getConfiguration());
        assertFalse(barsShown(page));

        page.call("setVideoMode", false, true, false);
        page.scripts();
        View video = new View(page.activity);
        // A full-screen custom view is attached to the decor view with bars hidden; hiding it
        // detaches the view and shows the bars.
        page.shadow().getWebChromeClient().onShowCustomView(video, () -> {});
        assertEquals(page.activity.getWindow().getDecorView(), video.getParent());
        assertFalse(barsShown(page));
        page.shadow().getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertTrue(barsShown(page));
    }

    static boolean barsShown(Page page) {
        // True when any system bar type is still requested visible.
        return (page.activity.getWindow().getInsetsController().getRequestedVisibleTypes()
                & android.view.WindowInsets.Type.systemBars()) != 0;
    }

    @Test
    public void entersPictureInPictureWhenWantedAndTellsThePageWhenAway() {
        Page page = new Page();
        // Pausing tells the page it is away and pauses the WebView; resuming tells it it is back.
        page.controller.pause();
        assertTrue(page.shadow().getLastEvaluatedJavascript().startsWith("window.__vzAway=true;"));
        assertTrue(page.shadow().wasOnPauseCalled());
        page.controller.resume();
        assertTrue(page.shadow().getLastEvaluatedJavascript().startsWith("window.__vzAway=false;"));

        Page music = new Page();
        music.call("setMusic", true, "Song");
        // With music on, pausing leaves the WebView unpaused.
        music.controller.pause();
        assertFalse(music.shadow().wasOnPauseCalled());

        page.call("setPip", true);
        // With pip wanted, the user leaving the app enters picture-in-picture.
        page.controller.userLeaving();
        assertTrue(page.activity.isInPictureInPictureMode());
        page.activity.onPictureInPictureModeChanged(true, new Configuration());
        // While in picture-in-picture, a pause reports away=false to the page.
        page.controller.pause();
        assertEquals("window.__vzAway=false;window.dispatchEvent(new CustomEvent('vz-app-away',{detail:{away:false}}))",
                page.shadow().getLastEvaluatedJavascript());
    }

    @Test
    public void updateOpensInstallSettingsWithoutPermissionElseDownloadsAndInstalls() {
        Page page = new Page();
        // Without the install permission, the app opens the unknown-sources screen for its own
        // package.
        page.call("installUpdate", "https://webapp.example/app.apk");
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.weltetor.app", settings.getDataString());

        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A different host is ignored and a repeated URL is not enqueued twice, so one download
        // remains.
        page.call("installUpdate", "https://example.org/app.apk");
        page.call("installUpdate", "https://webapp.example/app.apk");
        page.call("installUpdate", "https://webapp.example/app.apk");
        assertEquals(1, downloads(page.activity).getRequestCount());
        DownloadManager.Request r = downloads(page.activity).getRequest(0);
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion is broadcast for id 0, the id this test expects for the single enqueued
        // request; draining the looper lets the app start the install view with the APK MIME type.
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        page.scripts();
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
