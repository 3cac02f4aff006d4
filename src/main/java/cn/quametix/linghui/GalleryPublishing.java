/*
 * Publishes a cached media file to the gallery under a 洛辞 subfolder of Movies or Pictures, chosen
 * by MediaFileInfo. On API 29 and later it writes through MediaStore and reports success at once.
 * Earlier versions copy into public storage and report from the media scanner callback. Failures
 * before the report throw instead of calling result.
 */
package cn.quametix.linghui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;

final class GalleryPublishing {
  static void save(Context context, File source, String mime, Consumer<Boolean> result)
      throws Exception {
    MediaFileInfo info = MediaFileInfo.inspect(source, mime);
    // The millisecond time plus eight UUID characters keeps repeated saves from colliding.
    String name = "洛辞-" + System.currentTimeMillis() + "-"
        + UUID.randomUUID().toString().substring(0, 8) + info.extension;
    String root = info.video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
    if (Build.VERSION.SDK_INT >= 29) {
      saveToMediaStore(context.getContentResolver(), source, info, name, root);
      result.accept(true);
      return;
    }
    File directory = new File(Environment.getExternalStoragePublicDirectory(root), "洛辞");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
    File destination = new File(directory, name);
    try {
      GalleryFiles.copy(source, new FileOutputStream(destination));
      // The scanner decides the result: with no index entry, the copy is deleted and false is
      // reported.
      MediaScannerConnection.scanFile(context, new String[] { destination.getPath() },
          new String[] { info.mime }, (path, uri) -> {
            if (uri == null) destination.delete();
            result.accept(uri != null);
          });
    } catch (Exception error) {
      // Removes a partial copy before rethrowing.
      destination.delete();
      throw error;
    }
  }

  private static void saveToMediaStore(ContentResolver resolver, File source, MediaFileInfo info,
      String name, String root) throws IOException {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, info.mime);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, root + "/洛辞");
    // Pending hides the item from other apps until the copy finishes.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = resolver.insert(info.video
        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
    if (uri == null) throw new IOException();
    try {
      GalleryFiles.copy(source, resolver.openOutputStream(uri, "w"));
      // Cleared so the update sends only IS_PENDING 0. Exactly one row must change.
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      if (resolver.update(uri, values, null, null) != 1) throw new IOException();
    } catch (Throwable error) {
      // Deletes the half-written row. A failure here is ignored so that the first error
      // propagates.
      try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
      throw error;
    }
  }
}
