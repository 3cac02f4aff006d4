/*
 * Pure checks that gate network transfers: target accepts a URL only in local mode or on a fixed
 * site's API paths, with non-read methods limited to upload routes, while the header filters,
 * readsBody and responseLimit shape what crosses in each direction. The id helpers name temporary
 * transfer files; upload names carry the luoci-share- prefix that GalleryFiles.source accepts.
 */
package cn.quametix.linghui;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

final class FileTransferPolicy {
  static final long MAX_UPLOAD_BYTES = 35L * 1024 * 1024;
  static final long MAX_STORED_BYTES = 512L * 1024 * 1024;
  private static final long MIB = 1024L * 1024;
  /**
   * Lowercase 8-4-4-4-12 hex UUID shape, 36 characters in all; uppercase ids fail.
   */
  private static final Pattern ID = Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
  private static final Pattern MEDIA_UPLOAD = Pattern.compile("(?:image/(?:png|jpeg|webp)|multipart/form-data)");

  private FileTransferPolicy() {}

  static boolean validId(String id) {
    return ID.matcher(id).matches();
  }

  static String uploadPath(String id) {
    return "luoci-share-upload-" + id + ".bin";
  }

  static String downloadPath(String id) {
    return "luoci-transfer-" + id + ".bin";
  }

  /**
   * Matches names built by downloadPath and hidden .part files, never names built by uploadPath.
   */
  static boolean responseFile(String name) {
    return name.matches("luoci-transfer-[a-f0-9-]{36}\\.bin|\\.luoci-transfer-[a-zA-Z0-9-]+\\.part");
  }

  /**
   * HEAD, 204, 205 and every 3xx carry no body to read, so a 304 or a redirect gives false.
   */
  static boolean readsBody(String method, int status) {
    return !method.equals("HEAD") && status != 204 && status != 205 && (status < 300 || status >= 400);
  }

  /**
   * Gives 1 MiB for any error status. Video, judged by type or by a path like /videos/12/stream or
   * one ending .mp4, gets 256 MiB (268,435,456 bytes), and everything else gets 80 MiB.
   */
  static long responseLimit(int status, String type, String url) {
    if (status >= 400) return MIB;
    String path = URI.create(url).getPath().toLowerCase(Locale.ROOT);
    boolean video = type.toLowerCase(Locale.ROOT).startsWith("video/")
        || path.matches(".*(?:\\.(?:mp4|webm|mov|m4v)|/videos/[0-9]+/stream)$");
    return (video ? 256 : 80) * MIB;
  }

  /**
   * Every rejection is a bare IOException. Local mode allows any https host except loopback names,
   * and only for GET and HEAD.
   */
  static URI target(String value, String method, boolean local, String type)
      throws IOException {
    URI uri;
    try {
      uri = new URI(value);
    } catch (URISyntaxException error) {
      throw new IOException();
    }
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null
        || uri.getRawUserInfo() != null || uri.getRawFragment() != null) throw new IOException();
    boolean safeMethod = method.equals("GET") || method.equals("HEAD");
    if (local) {
      String host = uri.getHost().toLowerCase(Locale.ROOT);
      if (!safeMethod || host.equals("localhost") || host.endsWith(".localhost")
          || host.startsWith("127.") || host.equals("[::1]")) throw new IOException();
      return uri;
    }
    // Remote mode needs the fixed host on port 443 or the default port and an allowed API path.
    // Any method other than GET or HEAD must also match an upload route.
    String path = uri.getPath();
    if (!"site.example".equalsIgnoreCase(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443) || !siteApi(path)) throw new IOException();
    if (!safeMethod && !uploadRoute(method, path, type)) throw new IOException();
    return uri;
  }

  /**
   * Checks the decoded path, so /api/a/../console fails the dot-segment test before any prefix
   * rule runs.
   */
  private static boolean siteApi(String path) {
    boolean unsafe = path.indexOf('\\') != -1 || path.contains("//")
        || path.matches(".*(?:^|/)\\.{1,2}(?:/|$).*")
        || path.chars().anyMatch(c -> Character.isISOControl(c));
    if (unsafe) return false;
    if (path.startsWith("/roleplay/api/")) return true;
    if (!path.startsWith("/api/")) return false;
    return !path.matches("/api/(?:internal|console|docs|pricing|shared)(?:/.*)?")
        && !path.matches(".*\\.(?:js|css|html)$");
  }

  private static boolean uploadRoute(String method, String path, String value) {
    // Drops parameters, so multipart/form-data; boundary=x becomes multipart/form-data.
    String type = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    if (!MEDIA_UPLOAD.matcher(type).matches()) return false;
    boolean multipart = type.equals("multipart/form-data");
    // The three shared endpoints need multipart. The avatar and comic studio routes take any
    // allowed image type or multipart. Admin resource routes need multipart, with PUT limited to
    // one segment after the collection.
    if (method.equals("POST") && multipart && (path.equals("/api/support/messages")
        || path.equals("/api/announcements/images") || path.equals("/api/upload"))) return true;
    if (method.equals("PUT") && path.equals("/api/profile/avatar")) return true;
    if (method.equals("POST") && path.equals("/api/comic-studio/files")) return true;
    return multipart && ((method.equals("POST") && path.equals("/api/admin/tavern-resources"))
        || (method.equals("PUT") && path.matches("/api/admin/tavern-resources/[^/]+")));
  }

  static boolean requestHeader(String name, boolean local) {
    String key = name.toLowerCase(Locale.ROOT);
    // Local requests keep only caching and range headers. Remote ones drop cookies, host, origin,
    // referer, framing and proxy- headers.
    return local
        ? key.matches("accept|range|if-range|if-none-match|if-modified-since|cache-control")
        : !key.matches("cookie2?|set-cookie2?|host|origin|referer|content-length|transfer-encoding|connection|expect|upgrade|proxy-.*|accept-encoding");
  }

  /**
   * Matching is case-sensitive, so only lowercase names pass. location is kept only on redirects
   * answering GET or HEAD.
   */
  static boolean responseHeader(String name, int status, String method) {
    return name.matches("content-type|content-length|content-disposition|cache-control|etag|retry-after|content-range|accept-ranges|date|last-modified")
        || (name.equals("location") && redirect(status)
        && (method.equals("GET") || method.equals("HEAD")));
  }

  static boolean redirect(int status) {
    return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
  }
}
