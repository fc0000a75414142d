/*
 * Exercises the page's gallery bridge call from end to end, against a MediaStoreProvider
 * registered under the "media" authority and backed by image and video files written in setup.
 * Each request goes through gallery(id, json). The answer arrives later as a script that
 * dispatches a vz-gallery event; ask pulls that script from the main looper's evaluated scripts
 * and parses it. Tests cover listing with paging and kind filters, export followed by chunked
 * reads and discard, error replies, and the permission status, request and settings flow.
 */
package com.weltetor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import com.weltetor.stubs.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the gallery, on the media store stand-in over real files. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    Page page;
    /**
     * Counts requests so that each gets its own id (q1, q2, ...) and its reply can be matched.
     */
    int asked;
    File photo;

    @Before
    public void media() throws Exception {
        // Registered before the Page is built, so the app's media queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dir = MediaStoreProvider.folder();
        // The folder may not exist yet in a fresh test environment.
        dir.mkdirs();
        photo = new File(dir, "a.jpg");
        // Written through ImageIO, so the sizes the list reports (640x480 and 100x50) come from
        // the real files.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "gif", new File(dir, "b.gif"));
        // Three frames at 2 frames per second give the 1.5 second duration the list test expects
        // (3 / 2 = 1.5).
        AWTSequenceEncoder video = AWTSequenceEncoder.createSequenceEncoder(new File(dir, "c.mp4"), 2);
        for (int i = 0; i < 3; i++) video.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
        video.finish();
        String[] order = {"b.gif", "a.jpg", "c.mp4"}; // oldest first
        // Modification times are one second apart from a fixed base, b.gif oldest and c.mp4
        // newest; the list is expected newest first: video, image, gif.
        for (int i = 0; i < order.length; i++) new File(dir, order[i]).setLastModified(1_700_000_000_000L + i * 1000);
        page = new Page();
    }

    /** Calls gallery(id, json) and returns the vz-gallery event's detail once it reaches the page. */
    JSONObject ask(String args) throws Exception {
        // The quoted form is what appears in the JSON reply, and "\"q1\"" cannot match inside
        // "\"q10\""; the bridge itself gets the bare id.
        String id = "\"q" + ++asked + "\"";
        page.call("gallery", id.replace("\"", ""), args);
        // Seeded with the last evaluated script in case the reply was already evaluated before the
        // loop begins draining the looper.
        String[] got = {page.shadow().getLastEvaluatedJavascript()};
        // The reply may be posted from another thread, so the main looper is drained repeatedly
        // until a script with this id shows up.
        Page.await(() -> {
            for (String s : page.scripts()) if (s.contains(id)) got[0] = s;
            return got[0].contains(id);
        });
        // Keeps what follows "{detail:" (8 characters) minus the last 3; for a script ending
        // {detail:{...}})) this leaves just the inner {...}.
        return new JSONObject(got[0].substring(got[0].indexOf("{detail:") + 8, got[0].length() - 3));
    }

    Object result(String args) throws Exception {
        // Error replies carry "error" and no "result", so this throws a JSONException for them.
        return ask(args).get("result");
    }

    @Test
    public void listsExportsAndReadsTheDevicesMedia() throws Exception {
        JSONObject list = (JSONObject) result("{\"action\":\"list\"}");
        assertEquals(3, list.getInt("total"));
        JSONArray items = list.getJSONArray("items");
        String[][] want = {{"video", "64", "48", "1.5"}, {"image", "640", "480", "0.0"}, {"gif", "100", "50", "0.0"}};
        for (int i = 0; i < 3; i++) {
            JSONObject o = items.getJSONObject(i);
            assertEquals(want[i][0], o.getString("kind"));
            assertEquals(want[i][1] + "x" + want[i][2], o.getInt("w") + "x" + o.getInt("h"));
            assertEquals(Double.parseDouble(want[i][3]), o.getDouble("duration"), 0.01);
            // Each thumbnail is a base64 data URL, and its bytes must begin with the JPEG start
            // marker FF D8.
            byte[] jpeg = Base64.decode(o.getString("thumb").substring("data:image/jpeg;base64,".length()), 0);
            assertTrue(o.getString("thumb"), jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        }

        // Item 1 is a.jpg under the newest-first order; export returns its name, type, size and a
        // file handle for reads.
        JSONObject file = (JSONObject) result("{\"action\":\"export\",\"id\":\"" + items.getJSONObject(1).getString("id") + "\"}");
        assertEquals("a.jpg", file.getString("name"));
        assertEquals("image/jpeg", file.getString("type"));
        assertEquals(photo.length(), file.getLong("size"));
        String read = "{\"action\":\"read\",\"length\":4096,\"file\":\"" + file.getString("file") + "\"}";
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        // Reads 4096-length chunks until an empty string marks the end; the joined bytes must
        // equal the file.
        for (String chunk; !(chunk = (String) result(read)).isEmpty();) all.write(Base64.decode(chunk, 0));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), all.toByteArray());
        // After discard, the same handle answers with the error "gone".
        assertEquals(true, result(read.replace("read", "discard")));
        assertEquals("gone", ask(read).getString("error"));
    }

    @Test
    public void pagesAndFiltersTheList() throws Exception {
        // With offset 1 and limit 1, total still counts all three items; the single item is the
        // middle one, the image.
        JSONObject page2 = (JSONObject) result("{\"action\":\"list\",\"offset\":1,\"limit\":1}");
        assertEquals(3, page2.getInt("total"));
        assertEquals("image", page2.getJSONArray("items").getJSONObject(0).getString("kind"));
        // The kind "image" matches the JPEG and the GIF (total 2); the negative offset and zero
        // limit still return one item.
        JSONObject clamped = (JSONObject) result("{\"action\":\"list\",\"offset\":-4,\"limit\":0,\"kind\":\"image\"}");
        assertEquals(2, clamped.getInt("total"));
        assertEquals(1, clamped.getJSONArray("items").length());
        // An offset past the end gives an empty page, but the total for the filter stays correct.
        JSONObject past = (JSONObject) result("{\"action\":\"list\",\"offset\":9,\"kind\":\"video\"}");
        assertEquals(1, past.getInt("total"));
        assertEquals(0, past.getJSONArray("items").length());
    }

    @Test
    public void answersErrorsAndRefusesOtherProviders() throws Exception {
        // Only ids from the media provider are accepted; other content URIs are refused.
        assertEquals("not a gallery item", ask("{\"action\":\"export\",\"id\":\"content://contacts/1\"}").getString("error"));
        assertEquals("unknown action", ask("{\"action\":\"erase\"}").getString("error"));
        // Even JSON that fails to parse gets an answer under the request id.
        assertEquals("bad request", ask("{action").getString("error"));
    }

    @Test
    public void reportsPermissionStatesAndAnswersTheDialog() throws Exception {
        assertEquals("notDetermined", ((JSONObject) result("{\"action\":\"status\"}")).getString("status"));
        // The request opens the permission dialog with request code 5 and answers only when its
        // result arrives.
        page.call("gallery", "ask", "{\"action\":\"request\"}");
        assertEquals(5, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // The result arrays are empty, yet the answer is "limited", so the status comes from the
        // current grants (only user-selected media).
        page.activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        assertTrue(page.shadow().getLastEvaluatedJavascript().contains("{\"id\":\"ask\",\"result\":{\"status\":\"limited\"}}"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("denied", ((JSONObject) result("{\"action\":\"request\"}")).getString("status"));
        // When the rationale flag is set, the status goes back to notDetermined after a denial.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        assertEquals("notDetermined", ((JSONObject) result("{\"action\":\"status\"}")).getString("status"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("authorized", ((JSONObject) result("{\"action\":\"request\"}")).getString("status"));

        // Settings answers true and opens the app's details screen.
        assertEquals(true, result("{\"action\":\"settings\"}"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
