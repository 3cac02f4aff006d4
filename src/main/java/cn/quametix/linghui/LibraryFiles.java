/*
 * Stores text records under base/洛辞本地资料库/<namespace>/<first 64 id characters>/<rest of id>, with
 * AtomicFile making each write all-or-nothing. child gates every path step, and prepare sets up
 * the root and the default roleplay namespace. read and write cap records at 32 MiB.
 */
package cn.quametix.linghui;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LibraryFiles {
  static final String DIRECTORY_NAME = "洛辞本地资料库";
  private static final int MAX_BYTES = 32 * 1024 * 1024;
  private final File base;

  LibraryFiles(File base) {
    this.base = base;
  }

  /**
   * Compares canonical and absolute paths, so a name that leaves the parent through .. or a
   * symbolic link is refused. An existing entry of the wrong kind, or a special file where a file
   * is expected, is refused too.
   */
  private File child(File parent, String name, boolean directory, boolean create)
      throws IOException {
    File candidate = new File(parent.getCanonicalFile(), name);
    if (!candidate.getCanonicalPath().equals(candidate.getAbsolutePath())) {
      throw new IOException();
    }
    if (directory && create && !candidate.isDirectory() && !candidate.mkdirs()) {
      throw new IOException();
    }
    if (candidate.exists() && (directory != candidate.isDirectory()
        || (!directory && !candidate.isFile()))) {
      throw new IOException();
    }
    return candidate;
  }

  private File root(boolean create) throws IOException {
    if (create && !base.isDirectory() && !base.mkdirs()) throw new IOException();
    return child(base, DIRECTORY_NAME, true, create);
  }

  boolean exists() throws IOException {
    return root(false).isDirectory();
  }

  void prepare() throws IOException {
    File root = root(true);
    if (!root.canRead() || !root.canWrite()) {
      throw new IOException();
    }
    child(root, "roleplay", true, true);
  }

  private File file(String id, boolean create, String namespace) throws IOException {
    if (!LuociLibraryPlugin.safeNamespace(namespace)) throw new IOException();
    if (!LuociLibraryPlugin.safeName(id)) throw new IOException();
    // Character 64 of the id separates the directory part from the leaf and is dropped.
    File directory = child(child(root(create), namespace, true, create),
        id.substring(0, 64), true, create);
    String leaf = id.substring(65);
    // AtomicFile also uses the .bak and .new siblings, so they pass the same checks.
    child(directory, leaf + ".bak", false, false);
    child(directory, leaf + ".new", false, false);
    return child(directory, leaf, false, false);
  }

  String read(String id) throws IOException {
    return read(id, "roleplay");
  }

  String read(String id, String namespace) throws IOException {
    File file = file(id, false, namespace);
    File backup = new File(file.getPath() + ".bak");
    // Null means no record exists. openRead falls back to the .bak copy when one is present.
    if (!file.exists() && !backup.exists()) return null;
    try (InputStream input = new AtomicFile(file).openRead();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[16384];
      int read;
      while ((read = input.read(chunk)) != -1) {
        // A record of exactly 32 MiB loads; one more byte throws.
        if (output.size() + read > MAX_BYTES) throw new IOException();
        output.write(chunk, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  void write(String id, byte[] bytes) throws IOException {
    write(id, bytes, "roleplay");
  }

  void write(String id, byte[] bytes, String namespace) throws IOException {
    // Checked before any directory is created.
    if (bytes.length > MAX_BYTES) {
      throw new IOException();
    }
    AtomicFile file = new AtomicFile(file(id, true, namespace));
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(bytes);
      file.finishWrite(output);
    } catch (IOException error) {
      // failWrite drops the partial copy and keeps the previous record.
      if (output != null) file.failWrite(output);
      throw error;
    }
  }
}
