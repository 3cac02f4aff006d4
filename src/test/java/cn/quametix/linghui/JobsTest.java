/*
 * Drives each plugin the way the page would: send a plugin name, a method and options, then wait
 * for the reply object and check its success flag, data or error code. Effects that the host
 * records, such as started activities, stored media and posted notifications, are read back from
 * Host.lines. Each test gets a new Host in start and closes it in stop, and restart checks what
 * survives a new start.
 */
package cn.quametix.linghui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.webkit.WebMessageCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

/** The start, and one test for each job that the first commit holds whole, through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A 64-character hex session id that write accepts, unlike the short "1234" tried later.
     */
    private static final String SID = "abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789";
    /**
     * A library file name of two runs of repeated letters joined by a dash, with a .0.json tail,
     * used for both namespaces.
     */
    private static final String NAME = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa-"
            + "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb.0.json";
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        // Sends the call and blocks on its reply, passing 15_000 as the wait limit.
        return host.awaitReply(host.send(plugin, method, options), 15_000);
    }

    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        // Arguments alternate key and value, so options("theme", "dark") gives {"theme":"dark"}.
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    private static boolean ok(JSONObject reply) {
        // A reply without a success field counts as a failure.
        return reply.optBoolean("success");
    }

    @Test
    public void startRegistersThePluginsAndAnswersTheBridge() throws Exception {
        for (String name : new String[] {"LuociAppearance", "LuociSession", "LuociLibrary", "LuociMedia", "LuociBinary",
                "LuociFileTransfer", "LuociUpload", "LuociNotifications", "LuociTavern", "LuociDiagnostics"}) {
            assertTrue(name, host.activity.getBridge().getPlugin(name) != null);
        }
        // With no saved choice, the theme reads back as "ivory".
        assertEquals("ivory", call("LuociAppearance", "getTheme", options()).getJSONObject("data").getString("theme"));
    }

    @Test
    public void appearanceIsKeptForTheNextStart() throws Exception {
        assertTrue(ok(call("LuociAppearance", "setTheme", options("theme", "dark"))));
        host.restart();
        assertEquals("dark", call("LuociAppearance", "getTheme", options()).getJSONObject("data").getString("theme"));
        // A theme outside the accepted set, here "blue", is refused.
        assertFalse(ok(call("LuociAppearance", "setTheme", options("theme", "blue"))));
    }

    @Test
    public void sessionIsWrittenReadClearedAndTamperingEmptiesIt() throws Exception {
        assertTrue(ok(call("LuociSession", "write", options("sid", SID))));
        assertEquals(SID, call("LuociSession", "read", options()).getJSONObject("data").getString("sid"));
        assertFalse(ok(call("LuociSession", "write", options("sid", "1234"))));
        File record = new File(host.activity.getNoBackupFilesDir(), "luoci-session-v2");
        byte[] bytes = Files.readAllBytes(record.toPath());
        // Flipping the lowest bit of the record's last byte must make read return an empty sid
        // rather than fail, and a fresh write must still succeed afterwards.
        bytes[bytes.length - 1] ^= 1;
        Files.write(record.toPath(), bytes);
        assertEquals("", call("LuociSession", "read", options()).getJSONObject("data").getString("sid"));
        assertTrue(ok(call("LuociSession", "write", options("sid", SID))));
        assertTrue(ok(call("LuociSession", "clear", options())));
        assertEquals("", call("LuociSession", "read", options()).getJSONObject("data").getString("sid"));
    }

    @Test
    public void accountListIsAnObjectUnder32KiB() throws Exception {
        assertTrue(ok(call("LuociSession", "writeAccounts", options("value", "{\"a\":1}"))));
        assertEquals("{\"a\":1}", call("LuociSession", "readAccounts", options()).getJSONObject("data").getString("value"));
        assertFalse(ok(call("LuociSession", "writeAccounts", options("value", "[1]"))));
        // The inner string alone is 32768 characters, so with its quotes and braces the value is
        // over 32 KiB and is refused even though it is a valid object.
        assertFalse(ok(call("LuociSession", "writeAccounts", options("value", "{\"a\":\"" + "x".repeat(32768) + "\"}"))));
        // An empty value is accepted and reads back as "".
        assertTrue(ok(call("LuociSession", "writeAccounts", options("value", ""))));
        assertEquals("", call("LuociSession", "readAccounts", options()).getJSONObject("data").getString("value"));
    }

    @Test
    public void googleLoginOpensTheDefaultBrowserAndExternalLinksOnlyTheirSchemes() throws Exception {
        // An authorize URL whose request value is 43 characters is accepted; the same URL with one
        // extra query parameter is not.
        String url = "https://site.example/api/auth/google/mobile/authorize?request=" + "a".repeat(43);
        assertTrue(ok(call("LuociSession", "openGoogleLogin", options("url", url))));
        // The started activity must be the default browser's own activity.
        assertTrue(Host.lines.stream().anyMatch(line -> line.startsWith("activity ") && line.contains("org.example.browser/.BrowserActivity")));
        assertFalse(ok(call("LuociSession", "openGoogleLogin", options("url", url + "&x=1"))));
        assertTrue(ok(call("LuociSession", "openExternal", options("url", "mailto:help@site.example"))));
        assertTrue(Host.printed("activity mailto:help@site.example"));
        // openExternal refuses an https link while it accepts mailto.
        assertFalse(ok(call("LuociSession", "openExternal", options("url", "https://site.example/"))));
    }

    @Test
    public void localLibraryWritesAndReadsBothNamespaces() throws Exception {
        String asked = host.send("LuociLibrary", "choose", options());
        // choose starts an activity for the app's package uri; the test then grants "allfiles" and
        // returns RESULT_OK, which completes the waiting call with enabled true.
        host.await(() -> Host.printed("activity package:cn.quametix.linghui"), 5_000);
        host.grant("allfiles");
        host.result(android.app.Activity.RESULT_OK);
        assertTrue(host.awaitReply(asked, 10_000).getJSONObject("data").getBoolean("enabled"));
        for (String namespace : new String[] {"roleplay", "accounts"}) {
            assertTrue(ok(call("LuociLibrary", "write", options("name", NAME, "data", "角色 " + namespace, "namespace", namespace))));
            assertEquals("角色 " + namespace, call("LuociLibrary", "read", options("name", NAME, "namespace", namespace)).getJSONObject("data").getString("data"));
        }
        // A name that climbs out of the folder with ".." is refused.
        assertFalse(ok(call("LuociLibrary", "write", options("name", "../x.json", "data", "x"))));
        assertTrue(call("LuociLibrary", "status", options()).getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void savesCachedImagesAndVideosToTheGallery() throws Exception {
        File png = new File(host.activity.getCacheDir(), "luoci-share-a.png");
        File jpeg = new File(host.activity.getCacheDir(), "luoci-share-b.jpg");
        File mp4 = new File(host.activity.getCacheDir(), "luoci-share-clip.mp4");
        // One 4×3 bitmap is compressed to both PNG and JPEG, so each image type is stored.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        try (FileOutputStream out = new FileOutputStream(jpeg)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out); }
        // One avc1 track of 320×240: ftyp, then moov down to the sample description, then mdat.
        byte[] avc1 = ByteBuffer.allocate(86).putInt(86).put("avc1".getBytes(StandardCharsets.US_ASCII)).put(new byte[6]).putShort((short) 1)
                .put(new byte[16]).putShort((short) 320).putShort((short) 240).putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1)
                .put(new byte[32]).putShort((short) 24).putShort((short) -1).array();
        // The avc1 entry fills exactly the 86 bytes it declares as its size:
        // 4+4+6+2+16+2+2+4+4+4+2+32+2+2.
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // The ftyp payload is the major brand isom, a 4-byte minor version, then the
            // compatible brands isom and mp41.
            out.write(box("ftyp", "isom\0\0\2\0isommp41".getBytes(StandardCharsets.US_ASCII)));
            // hdlr holds 8 zero bytes, the "vide" handler type and 13 more zero bytes; stsd holds
            // 4 bytes of version and flags, then an entry count of 1 before the avc1 entry.
            out.write(box("moov", box("trak", box("mdia", box("hdlr", new byte[8], "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]),
                    box("minf", box("stbl", box("stsd", new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, avc1)))))));
            // 16 zero bytes make a 24-byte mdat box.
            out.write(box("mdat", new byte[16]));
        }
        for (File file : new File[] {png, jpeg, mp4}) {
            assertTrue(ok(call("LuociMedia", "saveMedia", options("uri", file.toURI().toString()))));
        }
        // Each saved file must show up as stored with its exact byte length and pending 0, the
        // images under Pictures and the video under Movies.
        assertTrue(String.join("\n", Host.lines), Host.lines.stream().anyMatch(line -> line.startsWith("media stored") && line.contains("Pictures/洛辞/") && line.contains("image/png " + png.length() + " bytes, pending 0")));
        assertTrue(Host.lines.stream().anyMatch(line -> line.startsWith("media stored") && line.contains("image/jpeg " + jpeg.length() + " bytes, pending 0")));
        assertTrue(Host.lines.stream().anyMatch(line -> line.startsWith("media stored") && line.contains("Movies/洛辞/") && line.contains("video/mp4 " + mp4.length() + " bytes, pending 0")));
        // Asking for a PNG to be saved as a video fails with SAVE_FAILED.
        assertEquals("SAVE_FAILED", call("LuociMedia", "saveMedia", options("uri", png.toURI().toString(), "kind", "video")).getJSONObject("error").getString("code"));
        File outside = new File(host.activity.getFilesDir(), "luoci-share-c.png");
        Files.copy(png.toPath(), outside.toPath());
        // The same PNG bytes under the files directory instead of the cache are refused as
        // INVALID_IMAGE, so location, not content, fails them.
        assertEquals("INVALID_IMAGE", call("LuociMedia", "saveMedia", options("uri", outside.toURI().toString())).getJSONObject("error").getString("code"));
    }

    private static byte[] box(String type, byte[]... parts) {
        // The size counts the 8-byte header, so box("mdat", new byte[16]) is 24 bytes and writes
        // 24 as its first int.
        int size = 8;
        for (byte[] part : parts) size += part.length;
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) box.put(part);
        return box.array();
    }

    private JSONObject binary(String text) throws Exception {
        int before = Host.lines.size();
        host.post("LuociBinary", new WebMessageCompat(text));
        return lastBinaryReply(before);
    }

    private JSONObject frame(String id, int seq, byte[] payload) throws Exception {
        int before = Host.lines.size();
        // A frame is the 32-character ASCII id, a 4-byte big-endian sequence number and the
        // payload, so "hello" makes a 41-byte message.
        host.post("LuociBinary", new WebMessageCompat(ByteBuffer.allocate(36 + payload.length)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(seq).put(payload).array()));
        return lastBinaryReply(before);
    }

    private JSONObject lastBinaryReply(int before) throws Exception {
        String[] found = new String[1];
        // Only lines added after before are searched, so a reply to an earlier message is never
        // taken; the first new LuociBinary reply is parsed as JSON.
        host.await(() -> (found[0] = Host.lines.stream().skip(before).filter(line -> line.startsWith("reply LuociBinary ")).findFirst().orElse(null)) != null, 5_000);
        return new JSONObject(found[0].substring("reply LuociBinary ".length()));
    }

    @Test
    public void binaryWritesArriveInFrames() throws Exception {
        String data = "0123456789abcdef0123456789abcdef", cache = "fedcba9876543210fedcba9876543210", png = "00112233445566778899aabbccddeeff";
        String path = "luoci-content-cache-v1/" + "c".repeat(64) + "/" + "d".repeat(64) + ".bin";
        // begin takes seq 0, the single frame seq 1 with exactly the declared 5 bytes, and commit
        // seq 2, which returns a file uri whose content is "hello".
        assertTrue(binary("{\"op\":\"begin\",\"id\":\"" + data + "\",\"seq\":0,\"directory\":\"DATA\",\"path\":\"" + path + "\",\"size\":5}").getBoolean("ok"));
        assertTrue(frame(data, 1, "hello".getBytes(StandardCharsets.UTF_8)).getBoolean("ok"));
        String uri = binary("{\"op\":\"commit\",\"id\":\"" + data + "\",\"seq\":2}").getString("uri");
        assertEquals("hello", Files.readString(new File(Uri.parse(uri).getPath()).toPath()));
        assertTrue(binary("{\"op\":\"begin\",\"id\":\"" + cache + "\",\"seq\":0,\"directory\":\"CACHE\",\"path\":\"luoci-share-x.txt\",\"size\":2}").getBoolean("ok"));
        // Sending seq 2 straight after begin skips seq 1 and is refused.
        assertFalse(frame(cache, 2, "hi".getBytes(StandardCharsets.UTF_8)).getBoolean("ok"));
        assertTrue(binary("{\"op\":\"beginPixels\",\"id\":\"" + png + "\",\"seq\":0,\"path\":\"luoci-share-1.png\",\"width\":2,\"height\":1,\"size\":8}").getBoolean("ok"));
        // Size 8 is 2×1 pixels of 4 bytes each; read as RGBA, 255,0,0,255 is red and 0,0,255,255
        // is blue, which decode back as ARGB 0xffff0000 and 0xff0000ff.
        assertTrue(frame(png, 1, new byte[] {(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255}).getBoolean("ok"));
        File image = new File(Uri.parse(binary("{\"op\":\"commit\",\"id\":\"" + png + "\",\"seq\":2}").getString("uri")).getPath());
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(image.getPath());
        assertEquals(0xffff0000, bitmap.getPixel(0, 0));
        assertEquals(0xff0000ff, bitmap.getPixel(1, 0));
    }

    @Test
    public void fileTransferReachesOnlyTheSiteApi() throws Exception {
        String upload = "11111111-2222-3333-4444-555555555555", download = "11111111-2222-3333-4444-666666666666";
        // The multipart body is written where uploadPath places it in the cache, then posted with
        // a boundary header that matches its "--b" lines.
        Files.writeString(new File(host.activity.getCacheDir(), FileTransferPolicy.uploadPath(upload)).toPath(), "--b\r\nform\r\n--b--\r\n");
        JSONObject posted = call("LuociFileTransfer", "request", options("id", upload, "method", "POST", "url", "https://site.example/api/upload",
                "uploadPath", FileTransferPolicy.uploadPath(upload), "headers", options("Content-Type", "multipart/form-data; boundary=b")));
        assertEquals(200, posted.getJSONObject("data").getInt("status"));
        JSONObject got = call("LuociFileTransfer", "request", options("id", download, "method", "GET", "url", "https://site.example/api/upload"));
        // The GET reply names a cache-relative path whose file must hold the same bytes that were
        // posted; release then deletes that file.
        File file = new File(host.activity.getCacheDir(), got.getJSONObject("data").getString("path"));
        assertEquals("--b\r\nform\r\n--b--\r\n", Files.readString(file.toPath()));
        assertTrue(ok(call("LuociFileTransfer", "release", options("id", download))));
        assertFalse(file.exists());
        // A URL outside the site's api path is refused.
        assertFalse(ok(call("LuociFileTransfer", "request", options("id", upload, "method", "GET", "url", "https://site.example/internal"))));
    }

    @Test
    public void notificationsAreShownForTheCurrentAccountOnly() throws Exception {
        String asked = host.send("LuociNotifications", "requestPermissions", options());
        // Waits until the activity has asked for a permission before granting POST_NOTIFICATIONS,
        // so the pending call can complete.
        host.await(() -> shadowOf(host.activity).getLastRequestedPermission() != null, 5_000);
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(host.awaitReply(asked, 5_000).getJSONObject("data").getBoolean("granted"));
        assertTrue(ok(call("LuociNotifications", "setAccount", options("account", "a"))));
        assertTrue(ok(call("LuociNotifications", "show", options("account", "a", "url", "/support", "tag", "t1", "title", "回复", "body", "你好"))));
        assertTrue(Host.printed("notification posted t1 回复 | 你好"));
        // A notification for account b is refused while a is the current account.
        assertFalse(ok(call("LuociNotifications", "show", options("account", "b", "url", "/support", "tag", "t2", "title", "x", "body", "y"))));
        assertTrue(ok(call("LuociNotifications", "clear", options())));
        // clear must cancel the t1 notification posted earlier.
        assertTrue(Host.printed("notification cancelled t1"));
    }

    private AlertDialog dialog() {
        // The most recent dialog, cast to AlertDialog for its list and buttons.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void diagnosticsRecordOnlyWhileRecordingAndExport() throws Exception {
        // The event carries a url that must not appear in the export.
        JSONObject event = options("source", "app", "operation", "api", "code", "HTTP_ERROR", "status", 502, "url", "https://secret");
        assertFalse(call("LuociDiagnostics", "status", options()).getJSONObject("data").getBoolean("active"));
        // Recorded while recording is off, so it must not reach the export.
        call("LuociDiagnostics", "record", event);
        host.broadcast("cn.quametix.linghui.OPEN_DIAGNOSTICS");
        // The first item, confirmed with the positive button, turns recording on.
        dialog().getListView().performItemClick(null, 0, 0);
        host.pump();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(call("LuociDiagnostics", "status", options()).getJSONObject("data").getBoolean("active"));
        // put changes the same event object, so the recorded event has status 503.
        call("LuociDiagnostics", "record", event.put("status", 503));
        call("LuociDiagnostics", "record", options("source", "app", "operation", "unknown", "code", "FAILED"));
        // The third item exports, which must start a SEND intent carrying a file-provider stream
        // from the diagnostics folder.
        dialog().getListView().performItemClick(null, 2, 0);
        host.pump();
        assertTrue(String.join("\n", Host.lines), Host.lines.stream().anyMatch(line -> line.contains("action=android.intent.action.SEND") && line.contains("stream content://cn.quametix.linghui.fileprovider/diagnostics/")));
        File[] exports = new File(host.activity.getCacheDir(), "diagnostics").listFiles();
        JSONObject exported = new JSONObject(Files.readString(exports[0].toPath()));
        // Only the 503 event is exported: the one recorded before activation and the one with the
        // unknown operation are absent, and its url field is dropped.
        assertEquals(1, exported.getJSONArray("events").length());
        // The regex strips the "at" field, so the comparison does not depend on when the event was
        // recorded.
        assertEquals("{\"source\":\"app\",\"operation\":\"api\",\"code\":\"HTTP_ERROR\",\"status\":503}",
                exported.getJSONArray("events").getJSONObject(0).toString().replaceAll(",\"at\":[0-9]+", ""));
        host.broadcast("cn.quametix.linghui.OPEN_DIAGNOSTICS");
        // The fourth item must delete the exported file.
        dialog().getListView().performItemClick(null, 3, 0);
        host.pump();
        assertFalse(exports[0].exists());
    }
}
