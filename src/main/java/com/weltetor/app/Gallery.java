/*
 * Answers gallery requests through a Reply callback. handle dispatches on the "action" field: it
 * answers permission queries directly and queues list, export, read and discard on a single worker
 * thread. Permission requests park their id in pendingRequest until permissionResult sends the new
 * status. export opens a chosen media item and stores its stream under a random id; read then
 * pulls sequential Base64 chunks from it, and discard closes and forgets it. Every reply carries
 * either a value or an error message, with the other null.
 */
package com.weltetor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Acceso a la galería del teléfono para mandar fotos y videos: permisos,
// listado con miniaturas y lectura por partes del archivo elegido.
final class Gallery {
  /**
   * Request code passed to requestPermissions by both the request and manage actions.
   */
  static final int REQ_GALLERY = 5;

  interface Reply { void send(String id, Object value, String error); }

  private final Activity activity;
  private final Reply reply;
  /**
   * One worker thread runs the queued tasks in arrival order, and it is the only thread that
   * touches the open map.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  /**
   * Streams from export, keyed by their file id; each stays open until a discard for that id.
   */
  private final Map<String, InputStream> open = new HashMap<>();
  /**
   * Id of the request waiting on the permission dialog, answered and cleared by permissionResult.
   */
  private String pendingRequest;

  Gallery(Activity a, Reply r) { activity = a; reply = r; }

  /**
   * The permission set for the running API level; status uses its first entry for the rationale
   * check.
   */
  private String[] wanted() {
    if (Build.VERSION.SDK_INT >= 34) {
      return new String[] {
          Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO,
          Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED };
    }
    if (Build.VERSION.SDK_INT >= 33) {
      return new String[] { Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO };
    }
    return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
  }

  private boolean granted(String p) {
    return activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences("gallery", Activity.MODE_PRIVATE);
  }

  // "notDetermined" se distingue de "denied" con una marca propia, porque la
  // API solo permite preguntarse por "no te vuelvas a preguntar" DESPUÉS de
  // haber preguntado una vez al menos.
  String status() {
    // Full image or video access counts as authorized, and on API 34+ a user-selected-only grant
    // counts as limited. When nothing is granted, the asked flag decides. Unset gives
    // notDetermined. Once set, the result is notDetermined if the system would still show a
    // rationale, and denied if not.
    if (Build.VERSION.SDK_INT >= 33) {
      if (granted(Manifest.permission.READ_MEDIA_IMAGES)
          || granted(Manifest.permission.READ_MEDIA_VIDEO)) return "authorized";
      if (Build.VERSION.SDK_INT >= 34
          && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
        return "limited";
      }
    } else if (granted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      return "authorized";
    }
    if (!prefs().getBoolean("asked", false)) return "notDetermined";
    return activity.shouldShowRequestPermissionRationale(wanted()[0])
        ? "notDetermined" : "denied";
  }

  void handle(String id, JSONObject d) {
    String action = d.optString("action");
    try {
      switch (action) {
        case "status":
          reply.send(id, new JSONObject().put("status", status()), null);
          break;
        case "request": {
          String s = status();
          // Authorized and denied are answered at once, while notDetermined and limited open the
          // dialog. The asked flag is written before the request so that status can tell denied
          // apart afterwards.
          if (s.equals("authorized") || s.equals("denied")) {
            reply.send(id, new JSONObject().put("status", s), null);
            break;
          }
          pendingRequest = id;
          prefs().edit().putBoolean("asked", true).apply();
          activity.requestPermissions(wanted(), REQ_GALLERY);
          break;
        }
        case "manage":
          // Antes de Android 14 "permiso total" ya es "todas las fotos".
          if (Build.VERSION.SDK_INT >= 34) {
            // On API 34+ asking again lets the user change a limited selection; the answer comes
            // later through permissionResult.
            pendingRequest = id;
            activity.requestPermissions(wanted(), REQ_GALLERY);
          } else {
            reply.send(id, true, null);
          }
          break;
        case "settings":
          activity.startActivity(new Intent(
              android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", activity.getPackageName(), null))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          reply.send(id, true, null);
          break;
        case "list":
          work.execute(() -> list(id, d));
          break;
        case "export":
          work.execute(() -> export(id, d));
          break;
        case "read":
          work.execute(() -> read(id, d));
          break;
        case "discard": {
          // Runs on the worker, so it is ordered after any read already queued for the same file.
          // It replies true even for an unknown id.
          work.execute(() -> {
            InputStream in = open.remove(d.optString("file"));
            if (in != null) try { in.close(); } catch (Exception e) {}
            reply.send(id, true, null);
          });
          break;
        }
        default: reply.send(id, null, "unknown action");
      }
    } catch (Exception e) {
      // Failures while building a reply, such as JSON errors, become an error reply with the
      // exception message, which is the string "null" when the message is absent.
      reply.send(id, null, String.valueOf(e.getMessage()));
    }
  }

  void permissionResult() {
    String id = pendingRequest;
    pendingRequest = null;
    // Without a parked id, for example a result after the request was already answered, nothing is
    // sent.
    if (id == null) return;
    try {
      reply.send(id, new JSONObject().put("status", status()), null);
    } catch (Exception e) {}
  }

  private void list(String id, JSONObject d) {
    try {
      // Offset is clamped to 0 or more, and limit to 1..120 with a default of 60. For example,
      // limit 500 becomes 120 and limit 0 becomes 1.
      int offset = Math.max(0, d.optInt("offset", 0));
      int limit = Math.min(Math.max(1, d.optInt("limit", 60)), 120);
      String filter = d.optString("kind", "all");
      Uri uri = MediaStore.Files.getContentUri("external");
      // Values 1 and 3 are the MediaStore image and video media types; any kind other than image
      // or video selects both.
      String where = filter.equals("image") ? "media_type=1"
          : filter.equals("video") ? "media_type=3"
          : "media_type IN (1,3)";
      String[] cols = {
          MediaStore.Files.FileColumns._ID,
          MediaStore.Files.FileColumns.MEDIA_TYPE,
          MediaStore.Files.FileColumns.MIME_TYPE,
          MediaStore.Files.FileColumns.WIDTH,
          MediaStore.Files.FileColumns.HEIGHT,
          MediaStore.Files.FileColumns.DURATION };
      ContentResolver cr = activity.getContentResolver();
      JSONArray items = new JSONArray();
      int total = 0;
      try (Cursor c = cr.query(uri, cols, where, null,
          MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
        if (c == null) throw new IllegalStateException("no media store");
        // total is the full match count, not the page size.
        total = c.getCount();
        // An offset past the end is answered with an empty page but still the real total.
        if (!c.moveToPosition(offset)) {
          reply.send(id, new JSONObject().put("total", total).put("items", items), null);
          return;
        }
        // The row at offset is always included, and the loop stops at limit items or the last row.
        // For example, offset 60 and limit 60 on 100 rows yields rows 60 to 99, which is 40 items.
        do {
          long rowId = c.getLong(0);
          boolean isVideo = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
          String mime = c.getString(2);
          // Item ids are content URIs in the images or video collection, which export accepts
          // later.
          Uri item = ContentUris.withAppendedId(isVideo
              ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
              : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rowId);
          JSONObject o = new JSONObject();
          o.put("id", item.toString());
          o.put("kind", isVideo ? "video"
              : "image/gif".equals(mime) ? "gif" : "image");
          o.put("w", c.getInt(3));
          o.put("h", c.getInt(4));
          // Duration arrives in milliseconds and is sent as seconds, so 12500 becomes 12.5; images
          // send 0.
          o.put("duration", isVideo ? c.getLong(5) / 1000.0 : 0.0);
          o.put("thumb", thumb(cr, item, rowId, isVideo));
          items.put(o);
        } while (items.length() < limit && c.moveToNext());
      }
      reply.send(id, new JSONObject().put("total", total).put("items", items), null);
    } catch (Exception e) {
      reply.send(id, null, String.valueOf(e.getMessage()));
    }
  }

  // Miniatura del propio MediaStore como data URI JPEG; "" si no hay.
  private String thumb(ContentResolver cr, Uri item, long rowId, boolean isVideo) {
    // Any failure yields an empty string, so one bad thumbnail doesn't fail the whole page.
    try {
      Bitmap b;
      // API 29+ asks for a thumbnail of about 260x260; older versions use the legacy MINI_KIND
      // thumbnails.
      if (Build.VERSION.SDK_INT >= 29) {
        b = cr.loadThumbnail(item, new Size(260, 260), null);
      } else {
        b = isVideo
            ? MediaStore.Video.Thumbnails.getThumbnail(cr, rowId,
                MediaStore.Video.Thumbnails.MINI_KIND, null)
            : MediaStore.Images.Thumbnails.getThumbnail(cr, rowId,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
      }
      if (b == null) return "";
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Compressed to JPEG at quality 72, and the bitmap is recycled right after because only the
      // bytes are kept.
      b.compress(Bitmap.CompressFormat.JPEG, 72, out);
      b.recycle();
      return "data:image/jpeg;base64," + Base64.encodeToString(
          out.toByteArray(), Base64.NO_WRAP);
    } catch (Exception e) { return ""; }
  }

  // Abre el archivo elegido y lo deja registrado para leerlo por partes con
  // "read" hasta que llegue "discard".
  private void export(String id, JSONObject d) {
    try {
      Uri item = Uri.parse(d.optString("id"));
      // Solo entregamos ítems de la galería (content://media), nunca otro
      // content://.
      if (!"content".equals(item.getScheme()) || !"media".equals(item.getAuthority())) {
        throw new SecurityException("not a gallery item");
      }
      ContentResolver cr = activity.getContentResolver();
      // These defaults remain when the metadata query returns no row: name "file" and size 0.
      String name = "file";
      long size = 0;
      try (Cursor c = cr.query(item, new String[] {
          MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE }, null, null, null)) {
        if (c != null && c.moveToFirst()) {
          if (c.getString(0) != null) name = c.getString(0);
          size = c.getLong(1);
        }
      }
      String mime = cr.getType(item);
      InputStream in = cr.openInputStream(item);
      if (in == null) throw new IllegalStateException("can't open");
      // A random id under which read and discard later find the stream.
      String fileId = UUID.randomUUID().toString();
      open.put(fileId, in);
      reply.send(id, new JSONObject().put("file", fileId)
          .put("name", name)
          .put("type", mime == null ? "application/octet-stream" : mime)
          .put("size", size), null);
    } catch (Exception e) {
      reply.send(id, null, String.valueOf(e.getMessage()));
    }
  }

  private void read(String id, JSONObject d) {
    InputStream in = open.get(d.optString("file"));
    if (in == null) {
      reply.send(id, null, "gone");
      return;
    }
    try {
      // Chunk length defaults to 1 MiB (1<<20) and is clamped to 1 byte..4 MiB, so 10,000,000
      // becomes 4,194,304.
      int want = Math.min(Math.max(1, d.optInt("length", 1 << 20)), 4 * 1024 * 1024);
      byte[] buf = new byte[want];
      int got = 0;
      // Reads until the buffer is full or the stream ends, so a shorter chunk means end of file
      // and a later read returns an empty string. The stream stays in the map until discard.
      while (got < want) {
        int n = in.read(buf, got, want - got);
        if (n < 0) break;
        got += n;
      }
      reply.send(id, Base64.encodeToString(buf, 0, got, Base64.NO_WRAP), null);
    } catch (Exception e) {
      reply.send(id, null, String.valueOf(e.getMessage()));
    }
  }
}
