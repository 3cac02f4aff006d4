/*
 * Checks share uploads before they are sent. validate accepts only an https target and a header
 * set free of duplicates, line breaks and forbidden names, and returns the lowercased content
 * type, which must be one that maxBytes knows. maxBytes maps that type to its size cap,
 * selectedSize checks a reported size against the cap, and copy streams exactly that many bytes
 * while polling a cancel flag. Each rejection is a bare IOException.
 */
package cn.quametix.linghui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class UploadPolicy {
  static final long MAX_IMAGE_BYTES = 30L * 1024 * 1024, MAX_VIDEO_BYTES = 200L * 1024 * 1024; // 图片 30 MiB、视频 200 MiB
  private static final long MAX_AUDIO_BYTES = 20L * 1024 * 1024; // 音频 20 MiB
  /**
   * Types must match exactly, so a value with parameters such as "; charset" or an empty type is
   * rejected.
   */
  static long maxBytes(String type) throws IOException {
    switch (type) {
      case "image/png": case "image/jpeg": case "image/gif": case "image/webp":
      case "image/heif": case "image/heic":
      case "image/tiff": case "image/bmp": return MAX_IMAGE_BYTES;
      case "video/mp4": case "video/quicktime": case "video/webm": return MAX_VIDEO_BYTES;
      case "audio/mpeg": case "audio/mp4": case "audio/aac": case "audio/wav": case "audio/x-wav":
      case "audio/ogg": return MAX_AUDIO_BYTES;
      default: throw new IOException(); // 其余类型一律拒绝
    }
  }
  static boolean isTemporaryUpload(String name) {
    return name.matches("luoci-share-upload-[a-f0-9-]{36}\\.bin");
  }
  static long selectedSize(Object reported, long maximum) throws IOException {
    // Only Integer or Long values pass, so a Double or string size fails even when it is whole;
    // the allowed range is 1 to maximum inclusive.
    if (!(reported instanceof Integer || reported instanceof Long)) throw new IOException();
    long size = ((Number) reported).longValue();
    if (size < 1 || size > maximum) throw new IOException();
    return size;
  }
  static String validate(String target, Map<String, String> headers) throws Exception {
    URI uri = new URI(target);
    // The scheme comparison is exact, and URIs with user info or a fragment are rejected.
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null) throw new IOException();
    Set<String> seen = new HashSet<>(); String type = "";
    for(Map.Entry<String, String> header : headers.entrySet()) {
      // Names are lowercased before the duplicate check, so "Content-Type" and "content-type"
      // together fail.
      String name = header.getKey().toLowerCase(Locale.ROOT), value = header.getValue();
      if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+") || !seen.add(name) ||
          value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) throw new IOException();
      // Authorization is rejected only when it uses the Bearer scheme, matched case-insensitively;
      // other schemes pass.
      if (Arrays.asList("cookie", "cookie2", "host", "content-length", "proxy-authorization").contains(name) ||
          (name.equals("authorization") && value.matches("(?i)^Bearer\\s.*"))) throw new IOException();
      // If there is no content-type header, type stays "" and maxBytes rejects it.
      if (name.equals("content-type")) type = value.toLowerCase(Locale.ROOT);
    }
    maxBytes(type); // 不允许的类型在此抛出异常
    return type;
  }
  static void copy(InputStream input, OutputStream output, long expected, long maximum,
                   BooleanSupplier cancelled) throws IOException {
    if (expected < 1 || expected > maximum) throw new IOException();
    byte[] buffer = new byte[65536]; long total = 0;
    for(int read; (read = input.read(buffer)) != -1;) {
      // Cancellation is checked before each write, and a chunk that would pass expected fails
      // before it is written.
      if (cancelled.getAsBoolean() || (total += read) > expected) throw new IOException();
      output.write(buffer, 0, read);
    }
    // Fewer bytes than declared also fail, as does a cancel that arrives after the last read.
    if (total != expected || cancelled.getAsBoolean()) throw new IOException();
    output.flush();
  }
}
