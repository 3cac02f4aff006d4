/*
 * Vets which local files may be published and copies them out: source turns a file: URI into a
 * checked canonical file, and copy streams it to a destination.
 */
package cn.quametix.linghui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

final class GalleryFiles {
  /**
   * Takes ownership of output and closes it. A null output, such as openOutputStream can return,
   * becomes an IOException.
   */
  static void copy(File source, OutputStream output) throws IOException {
    if (output == null) throw new IOException();
    try (FileInputStream input = new FileInputStream(source); OutputStream out = output) {
      byte[] buffer = new byte[65536]; int count;
      while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
      out.flush();
    }
  }

  static File source(File cache, String value) throws Exception { return source(cache, null, value); }

  /**
   * Canonicalizing resolves links and dot segments before any check. The file must be a
   * luoci-share- file directly in cache, or a <64 hex>/<64 hex>.bin entry of appCache's content
   * cache, sized 1 byte to 512 MiB. The two-argument form allows only the first kind.
   */
  static File source(File cache, File appCache, String value) throws Exception {
    URI uri = new URI(value);
    if (!"file".equals(uri.getScheme()) || uri.getAuthority() != null
        || uri.getQuery() != null || uri.getFragment() != null) throw new IOException();
    File file = new File(uri).getCanonicalFile();
    boolean shared = file.getParentFile().equals(cache.getCanonicalFile())
        && file.getName().startsWith("luoci-share-");
    boolean downloaded = appCache != null && file.getPath()
        .startsWith(new File(appCache, "luoci-content-cache-v1").getCanonicalPath() + File.separator)
        && file.getParentFile().getName().matches("[a-f0-9]{64}")
        && file.getName().matches("[a-f0-9]{64}\\.bin")
        && file.getParentFile().getParentFile()
            .equals(new File(appCache, "luoci-content-cache-v1").getCanonicalFile());
    if ((!shared && !downloaded) || !file.isFile()
        || file.length() < 1 || file.length() > FileTransferPolicy.MAX_STORED_BYTES) {
      throw new IOException();
    }
    return file;
  }
}
