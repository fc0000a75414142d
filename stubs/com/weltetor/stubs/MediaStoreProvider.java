/*
 * Stand-in for the device's media store, the provider behind authority "media", which Robolectric
 * has only in a form that keeps no media types or thumbnails. It serves the image and video files
 * of the shared DCIM folder: MediaStore's columns for each (its type, size, duration and date), its
 * bytes, and for a video asked as image/* its first frame as a JPEG thumbnail. Videos are read with
 * JCodec. The start and the tests install it with Robolectric.setupContentProvider.
 */
package com.weltetor.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.AWTUtil;

public class MediaStoreProvider extends ContentProvider {
  private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
      "png", "image/png", "gif", "image/gif", "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp");

  /** The folder whose files the store holds. */
  public static File folder() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
  }

  private static String mime(File f) {
    String name = f.getName();
    return TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
  }

  /** The store's files by name; an item's id is its place in this list, counted from 1. */
  private static File[] files() {
    File[] all = folder().listFiles(f -> f.isFile() && mime(f) != null);
    if (all == null) return new File[0];
    Arrays.sort(all);
    return all;
  }

  private static File item(Uri uri) throws FileNotFoundException {
    File[] all = files();
    try {
      return all[Integer.parseInt(uri.getLastPathSegment()) - 1];
    } catch (RuntimeException e) {
      throw new FileNotFoundException("no media item " + uri);
    }
  }

  @Override public boolean onCreate() {
    return true;
  }

  /** Builds the files table of the folder as it is now, then runs the caller's query on it. */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    SQLiteDatabase db = SQLiteDatabase.create(null);
    try {
      db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, mime_type TEXT,"
          + " width INTEGER, height INTEGER, duration INTEGER, date_added INTEGER,"
          + " _display_name TEXT, _size INTEGER)");
      File[] all = files();
      for (int i = 0; i < all.length; i++) db.insert("files", null, row(i + 1, all[i]));
      // An item's URI ends in its id; a collection's names its media type.
      String path = uri.getPath();
      String[] scope = path.matches(".*/media/\\d+") ? new String[] {"_id", uri.getLastPathSegment()}
          : path.contains("/images/") ? new String[] {"media_type", "1"}
          : path.contains("/video/") ? new String[] {"media_type", "3"} : null;
      String where = scope == null ? selection
          : scope[0] + "=?" + (selection == null ? "" : " AND (" + selection + ")");
      if (scope != null) {
        args = Stream.concat(Stream.of(scope[1]), args == null ? Stream.empty() : Arrays.stream(args))
            .toArray(String[]::new);
      }
      try (Cursor c = db.query("files", projection, where, args, null, null, sort)) {
        MatrixCursor out = new MatrixCursor(c.getColumnNames());
        while (c.moveToNext()) {
          Object[] values = new Object[c.getColumnCount()];
          for (int i = 0; i < values.length; i++) {
            values[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
          }
          out.addRow(values);
        }
        return out;
      }
    } finally {
      db.close();
    }
  }

  private static ContentValues row(long id, File f) {
    String mime = mime(f);
    boolean video = mime.startsWith("video/");
    ContentValues v = new ContentValues();
    v.put("_id", id);
    v.put("media_type", video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    v.put("mime_type", mime);
    v.put("date_added", f.lastModified() / 1000);
    v.put("_display_name", f.getName());
    v.put("_size", f.length());
    try {
      if (video) {
        try (FileChannelWrapper ch = NIOUtils.readableChannel(f)) {
          DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta();
          v.put("width", meta.getVideoCodecMeta().getSize().getWidth());
          v.put("height", meta.getVideoCodecMeta().getSize().getHeight());
          v.put("duration", Math.round(meta.getTotalDuration() * 1000));
        }
      } else {
        BufferedImage image = ImageIO.read(f);
        v.put("width", image.getWidth());
        v.put("height", image.getHeight());
      }
    } catch (Exception unreadable) {
      // An unreadable file keeps its row, without a size or duration.
    }
    return v;
  }

  @Override public String getType(Uri uri) {
    try {
      return mime(item(uri));
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(item(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** A video asked for as an image answers with its first frame, as the device's thumbnails do. */
  @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts)
      throws FileNotFoundException {
    File f = item(uri);
    if (!filter.startsWith("image/") || !mime(f).startsWith("video/")) {
      return super.openTypedAssetFile(uri, filter, opts);
    }
    File thumb = new File(getContext().getCacheDir(), "thumb-" + f.getName() + ".jpg");
    try {
      ImageIO.write(AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(f, 0)), "jpg", thumb);
    } catch (Exception e) {
      throw new FileNotFoundException("no frame in " + f.getName() + ": " + e);
    }
    return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY),
        0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("the media store here is read-only");
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("the media store here is read-only");
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("the media store here is read-only");
  }
}
