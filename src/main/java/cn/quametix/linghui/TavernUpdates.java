/*
 * Stages signed updates of the tavern project files for one baseline, taken from the suffix of the
 * project directory name. Small state files "ready", "attempted" and "active" under the updates
 * directory hold sequence numbers: stage writes "ready" after building a complete directory,
 * attempt records "attempted" and returns that directory, activate writes "active", and current
 * and pending read them back. stage fetches a signed version.json, then the index it names by
 * sequence and SHA-256. It fills a staging directory by reusing matching files from the active or
 * baseline tree, or by downloading them by hash, and then renames staging into place.
 */
package cn.quametix.linghui;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

class TavernUpdates {
  /**
   * VERSION_LIMIT and INDEX_LIMIT cap the bytes read for version.json and for one index;
   * TOTAL_LIMIT caps the summed file sizes declared by one index.
   */
  private static final int VERSION_LIMIT = 4096, INDEX_LIMIT = 35_651_584;
  private static final long TOTAL_LIMIT = 1024L * 1024 * 1024; // 所有文件合计上限 1 GiB
  private final Context context;
  private final File root;
  private final String baseline, url;
  TavernUpdates(Context context, File project) {
    this.context = context;
    // The directory name must start with "project-", or substring throws; the rest is the
    // baseline, which names the updates directory and the URL folder and must equal the "baseline"
    // field of every signed manifest.
    baseline = project.getName().substring("project-".length());
    root = new File(project.getParentFile(), "updates-" + baseline);
    url = "https://updates.example/downloads/app-updates/stable/tavern/" + baseline + "/";
  }
  private AtomicFile state(String name) { return new AtomicFile(new File(root, name)); }
  private long read(String name) {
    // A missing, unreadable or non-numeric state file counts as 0, so a fresh install has no
    // ready, attempted or active sequence.
    try { return Long.parseLong(TavernAssets.read(state(name).openRead(), 32)); }
    catch (Exception ignored) { return 0; }
  }
  private void write(String name, long value) throws IOException {
    // AtomicFile replaces the file only on finishWrite, and failWrite discards a partial write, so
    // readers see either the old value or the new one.
    AtomicFile file = state(name); FileOutputStream out = file.startWrite();
    try { out.write(Long.toString(value).getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); }
    catch (IOException e) { file.failWrite(out); throw e; }
  }
  private File dir(long sequence) { return new File(root, Long.toString(sequence)); }
  /**
   * When active is 0 or its directory has been removed, the bundled project directory is used
   * instead.
   */
  File current(File project) { File active = dir(read("active")); return active.isDirectory() ? active : project; }
  /**
   * A staged sequence is returned only if it is newer than the last attempted one and its
   * directory still exists; e.g. ready 5 with attempted 4 gives 5, but with attempted 5 it gives
   * 0, so each staged update is offered once.
   */
  long pending() { long ready = read("ready"); return ready > read("attempted") && dir(ready).isDirectory() ? ready : 0; }
  /**
   * The attempt is recorded before the caller uses the directory, so if that run fails, pending
   * stops offering the same sequence.
   */
  File attempt(long sequence) throws IOException { write("attempted", sequence); return dir(sequence); }
  void activate(long sequence) throws IOException { write("active", sequence); }
  HttpURLConnection request(String path) throws IOException {
    URL requested = new URL(url + path);
    if (!"https".equals(requested.getProtocol())) throw new IOException("更新需要 HTTPS");
    HttpURLConnection connection = (HttpURLConnection) requested.openConnection();
    // Redirects are not followed, so a 3xx reply is never read as content and the scheme check
    // above cannot be bypassed through a redirect.
    connection.setConnectTimeout(8000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
    return connection;
  }
  private byte[] readUpdateFile(String path, int maximum) throws IOException {
    HttpURLConnection connection = request(path);
    try {
      int response = connection.getResponseCode();
      // 404 means nothing is published and returns null so stage can stop quietly; any other
      // non-200 reply is an error.
      if (response == 404) return null;
      if (response != 200) throw new IOException("酒馆更新暂不可用");
      return TavernAssets.readBytes(connection.getInputStream(), maximum);
    } finally { connection.disconnect(); }
  }
  PublicKey signingKey() throws Exception {
    JSONObject metadata = new JSONObject(TavernAssets.read(context.getAssets().open("tavern/update-key.json"), 16384));
    String key = metadata.getString("publicKey").replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
  }
  /**
   * The payload is parsed only after the SHA256withRSA signature over its decoded bytes checks
   * out; the purpose and baseline fields must then match, so a manifest of the other kind or for
   * another baseline is rejected.
   */
  private JSONObject verifyManifest(byte[] bytes, PublicKey key, String purpose) throws Exception {
    JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(key); signature.update(payload);
    if (!signature.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) throw new IOException("酒馆更新签名无效");
    JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    if (!purpose.equals(object.getString("purpose")) || !baseline.equals(object.getString("baseline"))) throw new IOException("酒馆更新不兼容");
    return object;
  }
  private static File file(File parent, String name) throws IOException {
    File file = new File(parent, name);
    // Comparing the canonical path with parent plus "/" plus name rejects "..", ".", doubled
    // slashes, and symlinks that resolve elsewhere.
    if (name.isEmpty() || name.startsWith("/") || name.contains("\\") ||
        !file.getCanonicalPath().equals(parent.getCanonicalPath() + "/" + name)) throw new IOException("酒馆更新文件路径无效");
    return file;
  }
  /**
   * The output is hashed while it is written. The method returns false once more than size bytes
   * arrive, or at the end if the count or the hex digest differs. A partial file is left behind
   * for the caller to overwrite or remove with staging.
   */
  private static boolean transfer(InputStream input, File output, String hash, long size) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
    try (InputStream remote = input; FileOutputStream local = new FileOutputStream(output)) // 输入流在此一并关闭
    {
      byte[] buffer = new byte[65536]; int read;
      while ((read = remote.read(buffer)) != -1) {
        total += read; if (total > size) return false;
        digest.update(buffer, 0, read); local.write(buffer, 0, read);
      }
    }
    return total == size && TavernAssets.hex(digest.digest()).equals(hash);
  }
  private void download(String hash, long size, File output) throws Exception {
    // Files are fetched by content hash, so identical content is the same download under any name.
    HttpURLConnection connection = request("files/" + hash);
    try {
      if (connection.getResponseCode() != 200 || !transfer(connection.getInputStream(), output, hash, size)) {
        throw new IOException("酒馆更新文件校验失败");
      }
    } finally { connection.disconnect(); }
  }
  static void remove(File file) throws IOException {
    // Symlinks are deleted as links and never listed, so removal stays inside the tree; children
    // are deleted before their parent.
    File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) for (File child : children) remove(child);
    Files.deleteIfExists(file.toPath());
  }

  /** 删除属于其他基线的 project-/updates- 目录。 */
  void pruneObsoleteBaselines() throws IOException {
    // Only directories named project- or updates- plus 64 hex digits that do not end with this
    // baseline are removed; symlinks are never followed.
    File filesDir = root.getParentFile();
    File[] previous = filesDir.listFiles();
    if (previous == null) return;
    for (File candidate : previous) {
      String name = candidate.getName();
      if (name.matches("(project|updates)-[a-f0-9]{64}") && !name.endsWith(baseline) &&
          Files.isDirectory(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)) remove(candidate);
    }
  }

  private void prune() throws IOException {
    long ready = read("ready"), active =  read("active");
    File[] previous = root.listFiles();
    if (previous == null) return;
    for (File candidate : previous) {
      String name = candidate.getName();
      // Only all-digit names are candidates, so staging and the state files stay; e.g. with ready
      // 7 and active 5, directory "6" is deleted.
      if (name.matches("[0-9]+") && !name.equals(Long.toString(ready)) && !name.equals(Long.toString(active))) remove(candidate);
    }
  }
  interface Progress { void update(int completedFiles, int totalFiles); }

  void stage(File baseline) throws Exception { stage(baseline, (completed, total) -> {}); }
  void stage(File baseline, Progress progress) throws Exception {
    prune(); byte[] version = readUpdateFile("version.json", VERSION_LIMIT);
    if (version == null) return;
    PublicKey key = signingKey(); JSONObject description = verifyManifest(version, key, "luoci-tavern-version-v1");
    long sequence = description.getLong("sequence"); String hash = description.getString("indexSha256");
    if (sequence <= 0 || !hash.matches("[a-f0-9]{64}")) throw new IOException("酒馆更新版本信息无效");
    // A sequence no newer than the last staged or attempted one is skipped, so a failed update is
    // not staged again and versions never move backwards.
    if (sequence <= Math.max(read("ready"), read("attempted"))) return;
    byte[] bytes = readUpdateFile("indexes/" + sequence + ".json", INDEX_LIMIT);
    // The index is checked twice: its raw bytes must hash to the value in the signed version file,
    // and then its own signature is verified.
    if (bytes == null || !hash.equals(TavernAssets.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))) throw new IOException("酒馆更新清单校验失败");
    JSONObject index = verifyManifest(bytes, key, "luoci-tavern-v1");
    if (index.getLong("sequence") != sequence) throw new IOException("酒馆更新清单版本不一致");
    File activeFiles = current(baseline), target = dir(sequence), staging = new File(root, "staging");
    // Clears leftovers from an interrupted earlier run.
    remove(staging);
    try {
      JSONArray files = index.getJSONArray("files"); long totalBytes = 0;
      progress.update(0, files.length());
      for (int i = 0; i < files.length(); i++) {
        if (i > 0 && i % 128 == 0) progress.update(i, files.length());
        JSONObject file = files.getJSONObject(i);
        String name = file.getString("name"), expectedHash = file.getString("hash"); long size = file.getLong("size");
        // Comparing against TOTAL_LIMIT - totalBytes instead of adding keeps the sum from
        // overflowing; with 10 bytes of headroom left, a 20-byte entry fails.
        if (!expectedHash.matches("[a-f0-9]{64}") || size < 0 || size > TOTAL_LIMIT - totalBytes) throw new IOException("酒馆更新文件大小无效");
        totalBytes += size; File output = file(staging, name);
        // A path already present in staging means the index lists the same name twice.
        if (output.exists()) throw new IOException("酒馆更新包含重复文件");
        Files.createDirectories(output.getParentFile().toPath());
        // 先复用当前版本的文件，其次复用基线文件，都不匹配时再下载。
        File source = file(activeFiles, name); boolean copied = false;
        // A reused file still has to pass the size and hash check; if the copy fails, the baseline
        // copy is tried next, then a download.
        if (source.isFile() && source.length() == size && transfer(new FileInputStream(source), output, expectedHash, size)) copied = true;
        else {
          File built = file(baseline, name);
          // When no update is active, source and built are the same file, so the baseline copy is
          // not tried a second time.
          if (!source.equals(built) && built.isFile() && built.length() == size)
            copied = transfer(new FileInputStream(built), output, expectedHash, size);
        }
        if (!copied) download(expectedHash, size, output);
      }
      if (!file(staging, "server.js").isFile() || !file(staging, "config.yaml").isFile()) throw new IOException("酒馆更新缺少入口");
      // The old target is removed before the rename, and "ready" is written only after the rename
      // succeeds, so a crash never leaves "ready" pointing at partial files.
      remove(target); if (!staging.renameTo(target)) throw new IOException("酒馆更新安装失败"); write("ready", sequence); progress.update(files.length(), files.length());
    } finally { remove(staging); }
  }
}
