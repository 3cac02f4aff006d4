/*
 * Unit tests for the rule classes, calling each class directly with Robolectric's application
 * context. They cover FileTransferPolicy's URL, method, header, size and body rules, and
 * GalleryFiles' source lookup. They also cover LibraryFiles naming and namespaces, Diagnostics
 * sanitizing, owner wipe and expiry, and GoogleLoginBrowser's authorize URL check. The rest test
 * BinaryFiles and PixelPngFiles chunked writes and LuociNotificationsPlugin's path allow-list.
 * Cases mostly assert a value or an IOException, with the failing input passed as the assertion
 * message. The file-backed classes work in the app's cache, files and no-backup directories.
 */
package cn.quametix.linghui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules that the jobs rest on, a group each. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A name the library accepts: 64 'a', a dash, 64 'b' and ".1.json", 136 characters in all.
     * substring(0, 64) is the owner part used as a directory, and substring(65) is the 'b' part
     * with its suffix.
     */
    private static final String NAME = "a".repeat(64) + "-" + "b".repeat(64) + ".1.json";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileTransferTargetsRoutesHeadersAndLimits() throws Exception {
        // Same-site https GET under /api passes, and the returned URI keeps the path.
        assertEquals("/api/chats", FileTransferPolicy.target("https://site.example/api/chats", "GET", false, "").getPath());
        // Refused targets are: plain http, user info, a non-default port, another host,
        // /api/internal, dot segments, a .js file under /api, and paths outside /api.
        for (String url : new String[] {"http://site.example/api/a", "https://u@site.example/api/a", "https://site.example:8443/api/a",
                "https://other.example/api/a", "https://site.example/api/internal/a", "https://site.example/api/../admin",
                "https://site.example/api/app.js", "https://site.example/static/a"}) {
            assertThrows(url, IOException.class, () -> FileTransferPolicy.target(url, "GET", false, ""));
        }
        // Only a top-level /api/internal is refused; the same words deeper in the path, as in
        // /roleplay/api/internal, pass.
        assertEquals("/roleplay/api/internal", FileTransferPolicy.target("https://site.example/roleplay/api/internal", "GET", false, "").getPath());
        // Content type is checked per route and method. POST to upload takes multipart, and PUT to
        // the avatar takes image/png. POST to upload with image/png is refused, and DELETE is
        // refused.
        FileTransferPolicy.target("https://site.example/api/upload", "POST", false, "multipart/form-data; boundary=x");
        FileTransferPolicy.target("https://site.example/api/profile/avatar", "PUT", false, "image/png");
        assertThrows(IOException.class, () -> FileTransferPolicy.target("https://site.example/api/upload", "POST", false, "image/png"));
        assertThrows(IOException.class, () -> FileTransferPolicy.target("https://site.example/api/chats", "DELETE", false, ""));
        // With the third argument true, a GET to another host passes. A POST there is refused, as
        // are loopback addresses and .localhost names.
        FileTransferPolicy.target("https://media.example/a.png", "GET", true, "");
        assertThrows(IOException.class, () -> FileTransferPolicy.target("https://media.example/a.png", "POST", true, "image/png"));
        assertThrows(IOException.class, () -> FileTransferPolicy.target("https://127.0.0.1/a.png", "GET", true, ""));
        assertThrows(IOException.class, () -> FileTransferPolicy.target("https://a.localhost/a.png", "GET", true, ""));
        // Authorization is forwarded only with the flag false and Range with it true; Cookie is
        // dropped.
        assertTrue(FileTransferPolicy.requestHeader("Authorization", false));
        assertFalse(FileTransferPolicy.requestHeader("Cookie", false));
        assertTrue(FileTransferPolicy.requestHeader("Range", true));
        assertFalse(FileTransferPolicy.requestHeader("Authorization", true));
        // Location is passed on only for a redirect to a GET; set-cookie is dropped even on 200.
        assertTrue(FileTransferPolicy.responseHeader("location", 302, "GET"));
        assertFalse(FileTransferPolicy.responseHeader("location", 302, "POST"));
        assertFalse(FileTransferPolicy.responseHeader("location", 200, "GET"));
        assertFalse(FileTransferPolicy.responseHeader("set-cookie", 200, "GET"));
        // Limits are worked from status, type and URL. A 404 gets 1 MiB (1,048,576 bytes) even for
        // video. The video stream path gets 256 MiB. A PNG gets 80 MiB.
        assertEquals(1024L * 1024, FileTransferPolicy.responseLimit(404, "video/mp4", "https://site.example/a.mp4"));
        assertEquals(256L * 1024 * 1024, FileTransferPolicy.responseLimit(200, "application/octet-stream", "https://site.example/api/videos/7/stream"));
        assertEquals(80L * 1024 * 1024, FileTransferPolicy.responseLimit(200, "image/png", "https://site.example/a.png"));
        // No body is read for HEAD, a redirect or 204; a 404 body is still read.
        assertFalse(FileTransferPolicy.readsBody("HEAD", 200));
        assertFalse(FileTransferPolicy.readsBody("GET", 302));
        assertFalse(FileTransferPolicy.readsBody("GET", 204));
        assertTrue(FileTransferPolicy.readsBody("GET", 404));
    }

    @Test
    public void gallerySourcesStayInTheCaches() throws Exception {
        File cache = context.getCacheDir(), files = context.getFilesDir();
        File shared = new File(cache, "luoci-share-a.png");
        Files.write(shared.toPath(), new byte[] {1});
        // A non-empty "luoci-share-" file in the cache directory resolves to its canonical file.
        assertEquals(shared.getCanonicalFile(), GalleryFiles.source(cache, shared.toURI().toString()));
        File downloaded = new File(files, "luoci-content-cache-v1/" + "c".repeat(64) + "/" + "d".repeat(64) + ".bin");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[] {1});
        // The content-cache file under the files directory resolves only through the overload
        // given the files directory; the two-argument form refuses it.
        assertEquals(downloaded.getCanonicalFile(), GalleryFiles.source(cache, files, downloaded.toURI().toString()));
        assertThrows(IOException.class, () -> GalleryFiles.source(cache, downloaded.toURI().toString()));
        File empty = new File(cache, "luoci-share-empty.png");
        Files.write(empty.toPath(), new byte[0]);
        File other = new File(cache, "other.png");
        Files.write(other.toPath(), new byte[] {1});
        // Refused sources are: an empty file, a name without the prefix, a content URI, a path
        // that climbs out through "..", and a URI with a query.
        for (String uri : new String[] {empty.toURI().toString(), other.toURI().toString(), "content://x/luoci-share-a.png",
                new File(cache, "luoci-share-x/../other.png").toURI().toString(), shared.toURI() + "?a=1"}) {
            assertThrows(uri, IOException.class, () -> GalleryFiles.source(cache, files, uri));
        }
    }

    @Test
    public void libraryFilesRefuseLinksParentsWrongKindsAndNamespaces() throws Exception {
        File base = new File(context.getFilesDir(), "documents");
        LibraryFiles library = new LibraryFiles(base);
        // Before any write, exists() is false and a read returns null instead of throwing.
        assertFalse(library.exists());
        assertNull(library.read(NAME));
        library.write(NAME, "x".getBytes(StandardCharsets.UTF_8), "accounts");
        // Reads are scoped by namespace. The "accounts" file is not seen from "roleplay", and an
        // unknown namespace throws.
        assertEquals("x", library.read(NAME, "accounts"));
        assertNull(library.read(NAME, "roleplay"));
        assertThrows(IOException.class, () -> library.read(NAME, "other"));
        // safeName and write both refuse a parent prefix, upper case, a changed ".1." part and a
        // trailing slash.
        for (String name : new String[] {"../" + NAME.substring(3), NAME.toUpperCase(), NAME.replace(".1.", ".2."), NAME + "/"}) {
            assertFalse(name, LuociLibraryPlugin.safeName(name));
            assertThrows(name, IOException.class, () -> library.write(name, new byte[1]));
        }
        File owner = new File(base, LibraryFiles.DIRECTORY_NAME + "/roleplay/" + NAME.substring(0, 64));
        owner.mkdirs();
        new File(owner, NAME.substring(65)).mkdir();
        // A directory where the file should be makes the one-argument read throw, which shows it
        // looks in the roleplay namespace.
        assertThrows(IOException.class, () -> library.read(NAME));
        File outside = new File(context.getFilesDir(), "outside");
        outside.mkdirs();
        Files.delete(new File(owner, NAME.substring(65)).toPath());
        Files.delete(owner.toPath());
        // The owner directory is replaced by a symbolic link to a directory outside the library,
        // and writing through it must fail.
        Files.createSymbolicLink(owner.toPath(), outside.toPath());
        assertThrows(IOException.class, () -> library.write(NAME, new byte[1]));
    }

    @Test
    public void diagnosticsSanitizeWipeForANewOwnerAndExpire() throws Exception {
        JSONObject kept = Diagnostics.sanitize(new JSONObject("{\"source\":\"tavern\",\"operation\":\"chat.save\",\"code\":\"ENOSPC\",\"status\":404.0,\"duration\":12.5,\"rows\":-1,\"line\":7,\"message\":\"secret\"}"));
        // Kept fields are source, operation, code, status and line. The float 404.0 becomes the
        // integer 404. The fractional duration, the negative rows count and the message are
        // dropped.
        assertEquals("{\"source\":\"tavern\",\"operation\":\"chat.save\",\"code\":\"ENOSPC\",\"status\":404,\"line\":7}", kept.toString());
        // These source and code pairs make sanitize return null, so nothing is recorded.
        assertNull(Diagnostics.sanitize(new JSONObject("{\"source\":\"web\",\"operation\":\"api\",\"code\":\"OK\"}")));
        assertNull(Diagnostics.sanitize(new JSONObject("{\"source\":\"app\",\"operation\":\"api\",\"code\":\"SECRET\"}")));
        Diagnostics diagnostics = new Diagnostics(context);
        diagnostics.session("one");
        diagnostics.start("2.0.25");
        diagnostics.record("api", "FAILED", 500);
        File events = new File(context.getNoBackupFilesDir(), "diagnostics/events.jsonl");
        // A started session writes recorded events to diagnostics/events.jsonl in the no-backup
        // directory.
        assertTrue(events.length() > 0);
        diagnostics.session("one");
        assertTrue(diagnostics.active());
        // Naming the same owner again keeps the session, but a different owner ends it and deletes
        // the events file.
        diagnostics.session("two");
        assertFalse(diagnostics.active());
        assertFalse(events.exists());
        diagnostics.start("2.0.25");
        // Advancing the main looper to 1000 ms short of LIFETIME leaves the session active; the
        // final 1000 ms end it.
        ShadowLooper.idleMainLooper(Diagnostics.LIFETIME - 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(diagnostics.active());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(diagnostics.active());
        diagnostics.record("api", "FAILED", 500);
        // After expiry a record writes nothing, so the events file is empty or absent.
        assertEquals(0, events.length());
    }

    @Test
    public void googleLoginAcceptsOnlyTheSiteAuthorizeRequest() {
        // The request value is "A_b-" ten times plus "xyz", 43 characters.
        String request = "https://site.example/api/auth/google/mobile/authorize?request=" + "A_b-".repeat(10) + "xyz";
        assertEquals("site.example", GoogleLoginBrowser.authorizationUri(request + "&ref=abcDE12345").getHost());
        // Refused inputs are: null, http, another port, another host, a fragment, an extra or
        // repeated parameter, a short ref, a trailing slash, and a 42-character request.
        for (String url : new String[] {null, request.replace("https", "http"), request.replace("site.example", "site.example:8443"),
                request.replace("site.example", "evil.example"), request + "#f", request + "&x=1", request + "&request=" + "a".repeat(43),
                request + "&ref=short", request.replace("authorize", "authorize/"), request.substring(0, request.length() - 1)}) {
            assertThrows(String.valueOf(url), IllegalArgumentException.class, () -> GoogleLoginBrowser.authorizationUri(url));
        }
        // An explicit :443 is the https default port, so it is accepted like no port.
        assertEquals("site.example", GoogleLoginBrowser.authorizationUri(request.replace("site.example", "site.example:443")).getHost());
    }

    @Test
    public void binaryFilesKeepTwoSlotsSizesByKindAndExactCounts() throws Exception {
        // At most two uploads are open at once. Size limits depend on kind and name: 10 MiB for
        // DATA, 80 MiB for a plain CACHE share, and 200 MiB for an upload share name.
        BinaryFiles files = new BinaryFiles(context.getFilesDir(), context.getCacheDir());
        String data = "luoci-content-cache-v1/" + "c".repeat(64) + "/" + "d".repeat(64) + ".bin";
        assertThrows(IOException.class, () -> files.begin("1".repeat(32), "DATA", data, 10L * 1024 * 1024 + 1));
        assertThrows(IOException.class, () -> files.begin("1".repeat(32), "CACHE", "luoci-share-x.bin", 80L * 1024 * 1024 + 1));
        files.begin("1".repeat(32), "CACHE", "luoci-share-upload-" + "e".repeat(36) + ".bin", 200L * 1024 * 1024);
        files.begin("2".repeat(32), "DATA", data, 3);
        assertThrows(IOException.class, () -> files.begin("3".repeat(32), "CACHE", "luoci-share-y.bin", 1));
        assertThrows(IOException.class, () -> files.begin("4".repeat(32), "CACHE", "../luoci-share-z.bin", 1));
        files.cancel("1".repeat(32));
        // Each chunk here is 36 bytes plus payload. 4 payload bytes overrun the declared 3, while
        // 2 are taken.
        assertThrows(IOException.class, () -> files.append("2".repeat(32), 1, new byte[36 + 4]));
        files.append("2".repeat(32), 1, new byte[36 + 2]);
        // Only 2 of the 3 declared bytes arrived, so commit fails. Declaring 2 lets the same chunk
        // commit to a .bin path.
        assertThrows(IOException.class, () -> files.commit("2".repeat(32), 2));
        files.cancel("2".repeat(32));
        files.begin("2".repeat(32), "DATA", data, 2);
        files.append("2".repeat(32), 1, new byte[36 + 2]);
        assertTrue(files.commit("2".repeat(32), 2).endsWith(".bin"));
    }

    @Test
    public void pixelPngFilesCheckSizesAndSequence() throws Exception {
        PixelPngFiles pixels = new PixelPngFiles(context.getCacheDir());
        String id = "f".repeat(32);
        // For 2 by 2 pixels the byte count must be 2 × 2 × 4 = 16, so 15 is refused. A name
        // without the "luoci-share-" prefix is refused.
        assertThrows(IOException.class, () -> pixels.begin(id, "luoci-share-a.png", 2, 2, 15));
        assertThrows(IOException.class, () -> pixels.begin(id, "other.png", 2, 2, 16));
        // 6000 by 4001 is refused even with the matching count of 6000 × 4001 × 4 = 96,024,000
        // bytes.
        assertThrows(IOException.class, () -> pixels.begin(id, "luoci-share-a.png", 6000, 4001, 96_024_000L));
        pixels.begin(id, "luoci-share-a.png", 2, 2, 16);
        // A second image cannot begin while the first is open.
        assertThrows(IOException.class, () -> pixels.begin("e".repeat(32), "luoci-share-b.png", 1, 1, 4));
        // A chunk with 6 payload bytes is refused and one with 8 is taken. Commit then fails
        // because only 8 of the 16 bytes arrived.
        assertThrows(IOException.class, () -> pixels.append(id, 1, new byte[36 + 6]));
        pixels.append(id, 1, new byte[36 + 8]);
        assertThrows(IOException.class, () -> pixels.commit(id, 2));
        pixels.cancel(id);
        pixels.begin(id, "luoci-share-a.png", 1, 1, 4);
        // After a fresh begin, the first chunk must be numbered 1; starting at 2 is refused.
        assertThrows(IOException.class, () -> pixels.append(id, 2, new byte[36 + 4]));
    }

    @Test
    public void notificationTargetsAreAllowListedAppPaths() {
        // App paths with a query pass. Refused are: null, protocol-relative and absolute URLs,
        // fragments, /admin, backslashes, newlines, and a 2049-character path.
        assertTrue(LuociNotificationsPlugin.safePath("/task-history?id=5"));
        assertTrue(LuociNotificationsPlugin.safePath("/workspace/image"));
        for (String path : new String[] {null, "//host/support", "https://site.example/support", "/support#x", "/admin", "/support\\x", "/support\n", "/" + "a".repeat(2048)}) {
            assertFalse(String.valueOf(path), LuociNotificationsPlugin.safePath(path));
        }
    }
}
