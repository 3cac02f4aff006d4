/*
 * Each test gets a fresh project directory holding server.js and config.yaml, named by a random
 * 64-hex-character baseline, with a TavernUpdates bound to it. publish() signs a version record
 * and an index as JSON envelopes. It uploads them by HTTP PUT under the baseline's path on
 * updates.example, together with the new server.js content. Tests then call stage, pending,
 * attempt, activate and current, or compare the IOException message for each refusal.
 * TavernUpdateCheck is tested on its own with plain time numbers.
 */
package cn.quametix.linghui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TavernUpdates.stage's checks against manifests published on the update stand-in, and the check throttle. */
@RunWith(RobolectricTestRunner.class)
public class TavernRulesTest {
    /**
     * The project's starting files. CONFIG is also reused unchanged as config.yaml in the index
     * and as the wrong input for the index hash.
     */
    private static final byte[] SERVER = "// server\n".getBytes(StandardCharsets.UTF_8), CONFIG = "listen: 127.0.0.1\n".getBytes(StandardCharsets.UTF_8);
    private final Context context = RuntimeEnvironment.getApplication();
    private File project;
    private String baseline;
    private TavernUpdates updates;

    @Before
    public void project() throws Exception {
        // A random 32-byte baseline gives 64 hex characters, so each test's project directory and
        // upload paths are its own.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        baseline = TavernAssets.hex(random);
        project = new File(context.getFilesDir(), "project-" + baseline);
        project.mkdirs();
        Files.write(new File(project, "server.js").toPath(), SERVER);
        Files.write(new File(project, "config.yaml").toPath(), CONFIG);
        updates = new TavernUpdates(context, project);
    }

    private static PrivateKey key() throws Exception {
        // Strips the PEM header and footer lines and all whitespace, then decodes the base64 body
        // as a PKCS#8 RSA key.
        String pem = Files.readString(new File("stubs/site/update-key.pem").toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    /**
     * The signature covers the exact UTF-8 bytes that are base64-encoded as the payload, so a
     * check must verify before parsing.
     */
    private static byte[] envelope(JSONObject payload, PrivateKey key) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(bytes);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }

    private void upload(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://updates.example/downloads/app-updates/stable/tavern/" + baseline + "/" + path).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        // The upload server must accept each PUT with 200 before a case goes on.
        assertEquals(200, connection.getResponseCode());
    }

    private static JSONObject file(String name, byte[] bytes) throws Exception {
        // An index entry: name, hex SHA-256 of the content, and its size in bytes.
        return new JSONObject().put("name", name).put("hash", TavernAssets.hex(MessageDigest.getInstance("SHA-256").digest(bytes))).put("size", bytes.length);
    }

    /** Publishes sequence 1 with the given files; the changes let a case break one thing. */
    private void publish(JSONArray files, String versionPurpose, String indexBaseline, PrivateKey key, boolean wrongHash) throws Exception {
        byte[] index = envelope(new JSONObject().put("purpose", "luoci-tavern-v1").put("baseline", indexBaseline).put("sequence", 1).put("files", files), key);
        // The version record names the index by hash; with wrongHash it carries CONFIG's digest
        // instead, which matches no index.
        String hash = TavernAssets.hex(MessageDigest.getInstance("SHA-256").digest(wrongHash ? CONFIG : index));
        upload("indexes/1.json", index);
        // Only the new server.js content is uploaded, stored under its hash; config.yaml keeps its
        // existing bytes.
        upload("files/" + entry().getJSONObject(0).getString("hash"), "// new\n".getBytes(StandardCharsets.UTF_8));
        // The version record always carries the real baseline, so a case varies the purpose, the
        // key, the index baseline or the hash one at a time.
        upload("version.json", envelope(new JSONObject().put("purpose", versionPurpose).put("baseline", baseline).put("sequence", 1).put("indexSha256", hash), key));
    }

    private static JSONArray entry() throws Exception {
        // server.js gets new content and config.yaml is unchanged.
        return new JSONArray().put(file("server.js", "// new\n".getBytes(StandardCharsets.UTF_8))).put(file("config.yaml", CONFIG));
    }

    @Test
    public void stagesAValidUpdateOnceAndTracksItsState() throws Exception {
        publish(entry(), "luoci-tavern-version-v1", baseline, key(), false);
        // Before anything is activated, current() returns the project itself.
        assertEquals(project, updates.current(project));
        updates.stage(project);
        assertEquals(1, updates.pending());
        // attempt(1) returns the staged directory with the new server.js and clears the pending
        // sequence.
        File staged = updates.attempt(1);
        assertEquals("// new\n", Files.readString(new File(staged, "server.js").toPath()));
        assertEquals(0, updates.pending());
        updates.activate(1);
        assertEquals(staged, updates.current(project));
        // An attempted sequence is never staged again.
        updates.stage(project);
        assertEquals(0, updates.pending());
    }

    private void refused(String message) {
        assertEquals(message, assertThrows(IOException.class, () -> updates.stage(project)).getMessage());
    }

    @Test
    public void refusesBadSignaturesPurposesBaselinesAndIndexes() throws Exception {
        // Each case republishes sequence 1 at the same paths. In order: a fresh key breaks the
        // signature, the index purpose breaks compatibility, a zero index baseline breaks it too,
        // and a wrong hash fails the manifest check.
        publish(entry(), "luoci-tavern-version-v1", baseline, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), false);
        refused("酒馆更新签名无效");
        publish(entry(), "luoci-tavern-v1", baseline, key(), false);
        refused("酒馆更新不兼容");
        publish(entry(), "luoci-tavern-version-v1", "0".repeat(64), key(), false);
        refused("酒馆更新不兼容");
        publish(entry(), "luoci-tavern-version-v1", baseline, key(), true);
        refused("酒馆更新清单校验失败");
        assertEquals(0, updates.pending());
    }

    @Test
    public void refusesUnsafeNamesOversizedFilesAndMissingEntries() throws Exception {
        // A "../" name, a file of 1 GiB + 1 = 1,073,741,825 bytes, and an index without server.js
        // are each refused.
        publish(entry().put(file("../escape.js", CONFIG)), "luoci-tavern-version-v1", baseline, key(), false);
        refused("酒馆更新文件路径无效");
        publish(new JSONArray().put(new JSONObject(file("a.bin", CONFIG).toString()).put("size", 1024L * 1024 * 1024 + 1))
                .put(entry().get(0)).put(entry().get(1)), "luoci-tavern-version-v1", baseline, key(), false);
        refused("酒馆更新文件大小无效");
        publish(new JSONArray().put(file("config.yaml", CONFIG)), "luoci-tavern-version-v1", baseline, key(), false);
        refused("酒馆更新缺少入口");
        assertEquals(0, updates.pending());
        // A refused stage leaves nothing pending and no staging directory under
        // updates-<baseline>.
        assertFalse(new File(project.getParentFile(), "updates-" + baseline + "/staging").exists());
    }

    @Test
    public void throttlesUpdateChecks() {
        TavernUpdateCheck check = new TavernUpdateCheck();
        // A check starts at 0, but a second one at time 1 is refused while the first is still
        // running.
        assertTrue(check.start(0, false));
        assertFalse(check.start(1, true));
        check.finish(10, true);
        // After a successful finish at 10, an unforced start before 10 + INTERVAL is refused,
        // while a forced start at 11 goes ahead.
        assertFalse(check.start(10 + TavernUpdateCheck.INTERVAL - 1, false));
        assertTrue(check.start(11, true));
        check.finish(20, false);
        // After a failed finish at 20, the next unforced start waits exactly RETRY: one short is
        // refused, 20 + RETRY passes.
        assertFalse(check.start(20 + TavernUpdateCheck.RETRY - 1, false));
        assertTrue(check.start(20 + TavernUpdateCheck.RETRY, false));
    }
}
