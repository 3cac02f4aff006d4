/*
 * Robolectric tests that drive the LuociTavern plugin end to end through the Host stub. They cover
 * warmup, open and close for an account, with a runtime whose /health answers 200. They check
 * refusal for other accounts or without all-files access. They also cover staging, applying and
 * falling back from updates written into the directory named by the stubs.updates property. Every
 * test clears published updates before and after it runs. Calls go through host.send with an
 * account object carrying a sid and an apiOrigin, then wait for the reply.
 */
package cn.quametix.linghui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class TavernTest {
    /**
     * Two 64-character sids. In these tests the first can open the tavern once access is granted,
     * and the second is refused with TAVERN_FORBIDDEN.
     */
    static final String EXTENDED = "1111111111111111111111111111111111111111111111111111111111111111";
    static final String BASIC = "2222222222222222222222222222222222222222222222222222222222222222";
    private Host host;

    static JSONObject account(String sid) throws Exception {
        return new JSONObject().put("sid", sid).put("apiOrigin", "https://app-origin.example");
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        publish(null, 0);
    }

    @After
    public void stop() throws Exception {
        host.close();
        publish(null, 0);
    }

    /** Publishes the bundled runtime's config.yaml and the given server.js as an update. */
    static void publish(String server, int sequence) throws Exception {
        File updates = new File(System.getProperty("stubs.updates"));
        File files = new File(updates, "files");
        new File(updates, "sequence").delete();
        if (files.isDirectory()) for (File file : files.listFiles()) file.delete();
        if (server == null) return;
        files.mkdirs();
        Files.copy(new File("stubs/tavern/config.yaml").toPath(), new File(files, "config.yaml").toPath());
        Files.writeString(new File(files, "server.js").toPath(), server);
        Files.writeString(new File(updates, "sequence").toPath(), String.valueOf(sequence));
    }

    /**
     * Waits up to 60 seconds for the reply, to allow for runtime start-up.
     */
    private JSONObject call(String method, String sid) throws Exception {
        return host.awaitReply(host.send("LuociTavern", method, account(sid)), 60_000);
    }

    /**
     * Closing asks the page about unsaved work. The helper waits for that query, answers "false"
     * so the close goes on, and then waits for the reply.
     */
    private JSONObject close() throws Exception {
        String id = host.send("LuociTavern", "close", new JSONObject());
        host.await(() -> Host.printed("js Boolean(window.LuociTavern"), 10_000);
        host.answer("Boolean(window.LuociTavern", "false");
        return host.awaitReply(id, 20_000);
    }

    @Test
    public void opensTheTavernWithARunningRuntimeAndClosesIt() throws Exception {
        host.grant("allfiles");
        JSONObject warm = call("warmup", EXTENDED);
        // The warmup reply's data must be exactly {"ready":true,"resident":true}.
        assertEquals(warm.toString(), "{\"ready\":true,\"resident\":true}", warm.getJSONObject("data").toString());
        // The running runtime's public origin is read from tavern/runtime.json in the no-backup
        // directory.
        JSONObject runtime = new JSONObject(Files.readString(new File(host.activity.getNoBackupFilesDir(), "tavern/runtime.json").toPath()));
        HttpURLConnection health = (HttpURLConnection) new URL(runtime.getString("publicOrigin") + "/health").openConnection();
        assertEquals(200, health.getResponseCode());
        JSONObject open = call("open", EXTENDED);
        assertTrue(open.toString(), open.getJSONObject("data").getBoolean("opened"));
        assertTrue(Host.printed("load " + runtime.getString("publicOrigin") + "/"));
        // Warmup and open together start the runtime service exactly once.
        assertEquals(1, Host.lines.stream().filter(line -> line.equals("service start cn.quametix.linghui.TavernRuntimeService")).count());
        assertTrue(close().getBoolean("success"));
        assertTrue(Host.printed("service stop cn.quametix.linghui.TavernRuntimeService"));
    }

    @Test
    public void refusesBasicAccountsMissingAccessAndBadSessions() throws Exception {
        // Before all-files access is granted, even the first sid is refused. After the grant, the
        // second sid and the short "1234" are still refused, and no service is started.
        assertEquals("TAVERN_FORBIDDEN", call("open", EXTENDED).getJSONObject("error").getString("code"));
        host.grant("allfiles");
        assertEquals("TAVERN_FORBIDDEN", call("open", BASIC).getJSONObject("error").getString("code"));
        assertEquals("TAVERN_FORBIDDEN", call("open", "1234").getJSONObject("error").getString("code"));
        assertFalse(Host.printed("service start"));
    }

    @Test
    public void stagesAppliesAndFallsBackFromUpdates() throws Exception {
        host.grant("allfiles");
        // Update 1 is the bundled server.js plus a comment line, so it starts like the original.
        publish(Files.readString(new File("stubs/tavern/server.js").toPath()) + "\n// update 1\n", 1);
        host.send("LuociTavern", "addListener", new JSONObject().put("eventName", "updateStatus"));
        assertTrue(call("checkUpdates", EXTENDED).getBoolean("success"));
        // Status events arrive through the updateStatus listener as recorded lines. The download
        // phase shows before "ready", and opening applies the update.
        host.await(() -> Host.lines.stream().anyMatch(line -> line.contains("\"phase\":\"ready\"")), 30_000);
        assertTrue(Host.lines.stream().anyMatch(line -> line.contains("\"phase\":\"downloading\"")));
        assertTrue(call("open", EXTENDED).getJSONObject("data").getBoolean("opened"));
        assertTrue(Host.lines.stream().anyMatch(line -> line.contains("\"phase\":\"applied\"")));
        // An update whose runtime does not start falls back to the running version.
        publish("process.exit(1);\n", 2);
        assertTrue(call("checkUpdates", EXTENDED).getBoolean("success"));
        host.await(() -> Host.lines.stream().filter(line -> line.contains("\"phase\":\"ready\"")).count() == 2, 30_000);
        String open = host.send("LuociTavern", "open", account(EXTENDED));
        // A tavern page is still open from the first open, so this open raises the unsaved-work
        // query first; answering "false" lets it go on.
        host.await(() -> Host.printed("js Boolean(window.LuociTavern"), 10_000);
        host.answer("Boolean(window.LuociTavern", "false");
        assertTrue(host.awaitReply(open, 60_000).getJSONObject("data").getBoolean("opened"));
        assertTrue(Host.lines.stream().anyMatch(line -> line.contains("\"phase\":\"fallback\"")));
    }
}
