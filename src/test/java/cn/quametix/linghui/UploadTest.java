/*
 * Robolectric tests of uploading picked files. Before each test, two small files are chosen
 * through the page's file input. The list the app then hands to the page's uploadSources script is
 * parsed into selected. Each put() sends a LuociUpload put for one entry of that list, and a good
 * one must leave the file's exact bytes at its URL. The other tests check that a wrong size, type
 * or source id, a cleared selection or an earlier cancel makes the put fail, and they also call
 * UploadPolicy's static checks directly.
 */
package cn.quametix.linghui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Host host;
    /**
     * The selection as the app reported it to the page, in pick order; a test may edit an entry
     * here to send a forged put.
     */
    private JSONArray selected;

    @Before
    public void start() throws Exception {
        host = new Host();
        // Two small files in the app's cache. Their first bytes match the PNG and JPEG signatures,
        // and their lengths, 7 and 9, are the sizes the good puts below must claim.
        File a = new File(host.activity.getCacheDir(), "a.png");
        File b = new File(host.activity.getCacheDir(), "b.jpg");
        Files.write(a.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Files.write(b.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 9, 8, 7, 6, 5, 4, 3});
        // Picks both files at once; choose() hands them back to the app as content uris from the
        // host's provider.
        host.choose(a, b);
        // Waits up to 5 seconds for the app to run the script that passes the selection to the
        // page.
        host.await(() -> Host.printed("js window.LuociApp?.uploadSources?.selected("), 5_000);
        // The printed line is "js " plus the script, so cutting that prefix and the closing
        // parenthesis leaves only the JSON array argument, such as "[...]" from "js
        // window.LuociApp?.uploadSources?.selected([...])".
        String script = Host.lines.stream().filter(line -> line.startsWith("js window.LuociApp?.uploadSources?.selected(")).findFirst().get();
        selected = new JSONArray(script.substring("js window.LuociApp?.uploadSources?.selected(".length(), script.length() - 1));
        // Completes the app's still pending evaluation of that script with undefined; the prefix
        // has no "js " because waiting scripts are kept as they were passed, not as printed.
        host.answer("window.LuociApp?.uploadSources", "undefined");
    }

    @After
    public void stop() throws Exception {
        // Destroys the activity and any services still running, so each test's host starts from a
        // fresh activity.
        host.close();
    }

    /**
     * Sends one put for entry index of the selection and waits up to 20 seconds for the whole
     * reply, whose success and data fields the tests read. Each call uses a new random id, the
     * entry's own id as sourceId and a URL ending in the entry's name; size is an Object so a test
     * can claim any JSON value.
     */
    private JSONObject put(int index, Object size, String type) throws Exception {
        JSONObject source = selected.getJSONObject(index);
        return host.awaitReply(host.send("LuociUpload", "put", new JSONObject()
                .put("id", java.util.UUID.randomUUID().toString()).put("sourceId", source.getString("id"))
                .put("size", size).put("url", "https://site.example/api/uploads/" + source.getString("name"))
                .put("headers", new JSONObject().put("Content-Type", type))), 20_000);
    }

    @Test
    public void uploadsPickedFilesByteForByte() throws Exception {
        // Entries keep pick order and carry a name, a size and a MIME type, such as a.png of 7
        // bytes as image/png.
        assertEquals("a.png", selected.getJSONObject(0).getString("name"));
        assertEquals(7, selected.getJSONObject(0).getLong("size"));
        assertEquals("image/png", selected.getJSONObject(0).getString("type"));
        assertEquals("b.jpg", selected.getJSONObject(1).getString("name"));
        assertEquals("image/jpeg", selected.getJSONObject(1).getString("type"));
        // The page's file input was given content uris rather than file paths.
        assertTrue(Host.printed("file input [content://"));
        // A good put reports HTTP status 200 under data.
        assertEquals(200, put(0, 7, "image/png").getJSONObject("data").getInt("status"));
        assertEquals(200, put(1, 9, "image/jpeg").getJSONObject("data").getInt("status"));
        for (String name : new String[] {"a.png", "b.jpg"}) {
            // What the URL serves afterwards must equal each file on disk, byte for byte.
            byte[] sent = Files.readAllBytes(new File(host.activity.getCacheDir(), name).toPath());
            assertArrayEquals(sent, new URL("https://site.example/api/uploads/" + name).openStream().readAllBytes());
        }
    }

    @Test
    public void rejectsWrongSizesSourcesTypesAndReloads() throws Exception {
        // a.png is 7 bytes, so claiming 8 fails. Each next line changes one thing from the good
        // put(0, 7, "image/png"): first a type other than the source's, then text/html.
        assertFalse(put(0, 8, "image/png").getBoolean("success"));
        assertFalse(put(0, 7, "image/jpeg").getBoolean("success"));
        assertFalse(put(0, 7, "text/html").getBoolean("success"));
        // Only the local copy changes, so the put sends sourceId "unknown", which the app never
        // listed.
        selected.getJSONObject(1).put("id", "unknown");
        assertFalse(put(1, 9, "image/jpeg").getBoolean("success"));
        // After clear, even the put that succeeds in uploadsPickedFilesByteForByte fails, so clear
        // leaves the listed sources unusable.
        host.call("LuociUpload", "clear", new JSONObject());
        assertFalse(put(0, 7, "image/png").getBoolean("success"));
    }

    @Test
    public void uploadPolicyRules() throws Exception {
        // The Content-Type comes back lower-cased: IMAGE/PNG gives image/png.
        assertEquals("image/png", UploadPolicy.validate("https://x.example/a", Map.of("Content-Type", "IMAGE/PNG")));
        // A plain http URL, a user name in the URL and a fragment are each rejected.
        for (String url : new String[] {"http://x.example/a", "https://u@x.example/a", "https://x.example/a#f"}) {
            assertThrows(IOException.class, () -> UploadPolicy.validate(url, Map.of("Content-Type", "image/png")));
        }
        // Cookie and Authorization headers are refused, as is a value holding CR LF that would
        // start a second header line.
        assertThrows(IOException.class, () -> UploadPolicy.validate("https://x.example/a", Map.of("Content-Type", "image/png", "Cookie", "a")));
        assertThrows(IOException.class, () -> UploadPolicy.validate("https://x.example/a", Map.of("Content-Type", "image/png", "Authorization", "Bearer x")));
        assertThrows(IOException.class, () -> UploadPolicy.validate("https://x.example/a", Map.of("Content-Type", "image/png", "X-A", "1\r\nX: 2")));
        // The limit depends on the type: video gives MAX_VIDEO_BYTES and audio/ogg gives 20 × 1024
        // × 1024 = 20,971,520 bytes, while an empty type throws.
        assertEquals(UploadPolicy.MAX_VIDEO_BYTES, UploadPolicy.maxBytes("video/mp4"));
        assertEquals(20L * 1024 * 1024, UploadPolicy.maxBytes("audio/ogg"));
        assertThrows(IOException.class, () -> UploadPolicy.maxBytes(""));
        // selectedSize returns a whole Long within the limit. A Double throws even at 5.0, as do a
        // size above the limit (11 over 10) and zero.
        assertEquals(5, UploadPolicy.selectedSize(5L, 10));
        assertThrows(IOException.class, () -> UploadPolicy.selectedSize(5.0, 10));
        assertThrows(IOException.class, () -> UploadPolicy.selectedSize(11, 10));
        assertThrows(IOException.class, () -> UploadPolicy.selectedSize(0, 10));
        // copy must receive exactly as many bytes as its third argument: 3 of 3 pass, 4 or 2
        // throw, and a cancel check returning true throws even when the count is right.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        UploadPolicy.copy(new ByteArrayInputStream(new byte[3]), output, 3, 10, () -> false);
        assertEquals(3, output.size());
        assertThrows(IOException.class, () -> UploadPolicy.copy(new ByteArrayInputStream(new byte[4]), new ByteArrayOutputStream(), 3, 10, () -> false));
        assertThrows(IOException.class, () -> UploadPolicy.copy(new ByteArrayInputStream(new byte[2]), new ByteArrayOutputStream(), 3, 10, () -> false));
        assertThrows(IOException.class, () -> UploadPolicy.copy(new ByteArrayInputStream(new byte[3]), new ByteArrayOutputStream(), 3, 10, () -> true));
    }

    @Test
    public void cancelBeforeStartRejectsThePut() throws Exception {
        // Cancels an id before any put uses it; the later put with that id fails although
        // everything else matches the good put(0, 7, "image/png").
        String id = java.util.UUID.randomUUID().toString();
        host.call("LuociUpload", "cancel", new JSONObject().put("id", id));
        JSONObject source = selected.getJSONObject(0);
        assertFalse(host.awaitReply(host.send("LuociUpload", "put", new JSONObject().put("id", id)
                .put("sourceId", source.getString("id")).put("size", 7).put("url", "https://site.example/api/uploads/c")
                .put("headers", new JSONObject().put("Content-Type", "image/png"))), 20_000).getBoolean("success"));
    }
}
