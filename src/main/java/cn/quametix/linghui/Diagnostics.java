/*
 * Runs a 30-minute diagnostic recording session on the device and exports it as a JSON file. start
 * creates a random report id, empties the events file, writes state.json atomically and schedules
 * expiry. While the session is active, record appends sanitized events as JSON lines, and export
 * re-reads them into a pretty-printed file in the cache directory. The session ends through stop,
 * either directly or when check finds that the uptime deadline or the wall-clock deadline has
 * passed. The owner fingerprint, report id and content version persist in SharedPreferences, but
 * the deadlines do not, so every new process starts inactive. Ending a session also turns off
 * WebView remote debugging.
 */
package cn.quametix.linghui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * 30 minutes, or 1,800,000 ms. It is both the session length and the upper bound for a
     * recorded duration.
     */
    static final long LIFETIME = 30L * 60L * 1000L;
    /**
     * 256 KiB cap on the events file, checked before each append.
     */
    static final int MAX_BYTES = 256 * 1024;
    static final Set<String> OPERATIONS = new HashSet<>(Arrays.asList(
            "page", "resource", "api", "chat.get", "chat.save", "settings.save",
            "character", "reply.generate", "image.generate"));
    static final Set<String> CODES = new HashSet<>(Arrays.asList(
            "OK", "FAILED", "HTTP_ERROR", "NETWORK_ERROR", "JAVASCRIPT_ERROR",
            "RENDERER_GONE", "ENOENT", "EACCES", "EPERM", "ENOSPC", "EIO", "EROFS", "EMFILE",
            "EMPTY_CHAT", "INVALID_CHAT_DATA"));

    private static Diagnostics instance;

    private final Context context;
    private final File root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expiry = this::check;
    /**
     * Session end in elapsedRealtime milliseconds; 0 means no session is active, and active()
     * relies on this.
     */
    private long deadline;
    private long started;
    /**
     * Wall-clock end, checked alongside deadline so that either clock can end the session.
     */
    private long wallExpiry;
    private String id = "";
    private String owner = "";
    private String contentVersion = "";
    /**
     * Whether WebView remote debugging is enabled; it can only be true during an active session.
     */
    private boolean computer;

    Diagnostics(Context appContext) {
        context = appContext;
        root = new File(context.getNoBackupFilesDir(), "diagnostics");
        root.mkdirs();
        SharedPreferences preferences = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
        owner = preferences.getString("owner", "");
        id = preferences.getString("reportId", "");
        contentVersion = preferences.getString("contentVersion", "");
        // A state file left by an earlier process describes a session this process cannot resume,
        // so it is removed.
        new AtomicFile(stateFile()).delete();
    }

    static synchronized Diagnostics get(Context context) {
        if (instance == null) instance = new Diagnostics(context.getApplicationContext());
        return instance;
    }

    File stateFile() { return new File(root, "state.json"); }
    private File eventsFile() { return new File(root, "events.jsonl"); }
    private File exports() { return new File(context.getCacheDir(), "diagnostics"); }

    private void deleteExports() {
        File[] files = exports().listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    static String fingerprint(String value) {
        try {
            StringBuilder result = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
            // masking with 0xff turns byte -1 into "ff" rather than a sign-extended value.
            for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    synchronized void session(String account) {
        String next = fingerprint(account);
        // Signing in again with the same account keeps the recording; a different account clears
        // events and exports first.
        if (next.equals(owner)) return;
        clear();
        owner = next;
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putString("owner", owner).apply();
    }

    /**
     * Owner and content version survive; only the session, events, exports and report id are
     * discarded.
     */
    synchronized void clear() {
        stop();
        eventsFile().delete();
        deleteExports();
        id = "";
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().remove("reportId").apply();
    }

    synchronized void start(String version) throws Exception {
        stop();
        deleteExports();
        // Only three dot-separated groups of 1 to 4 digits are kept; "2.0.25" passes, while "v2"
        // is stored as "".
        contentVersion = !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") ? "" : version;
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putString("contentVersion", contentVersion).apply();
        id = UUID.randomUUID().toString();
        context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putString("reportId", id).apply();
        started = System.currentTimeMillis();
        deadline = SystemClock.elapsedRealtime() + LIFETIME;
        wallExpiry = started + LIFETIME;
        // Opening without append truncates the events file, so events from the previous session
        // are dropped.
        try (FileOutputStream stream = new FileOutputStream(eventsFile())) { stream.getFD().sync(); }
        JSONObject state = new JSONObject().put("id", id).put("owner", owner)
                .put("started", started).put("expires", wallExpiry).put("uptimeExpires", deadline)
                .put("contentVersion", contentVersion);
        AtomicFile file = new AtomicFile(stateFile());
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(state.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            // If writing the state fails, the partial atomic write is rolled back and the session
            // is ended before the error is rethrown.
            if (stream != null) file.failWrite(stream);
            stop();
            throw error;
        }
        // The Handler delay runs on uptime, which pauses in deep sleep, so the accessors below
        // also call check to catch an expired session promptly.
        handler.postDelayed(expiry, LIFETIME);
    }

    synchronized boolean active() { check(); return deadline > 0; }
    synchronized long remaining() { check(); return Math.max(0, deadline - SystemClock.elapsedRealtime()); }
    synchronized boolean computer() { check(); return computer; }
    /**
     * Disabling is always allowed. Posting to the main thread applies whatever computer() returns
     * when the task runs, so the most recent state wins.
     */
    synchronized void computer(boolean enabled) {
        if (enabled && !active()) return;
        computer = enabled;
        handler.post(() -> WebView.setWebContentsDebuggingEnabled(computer()));
    }
    synchronized void check() {
        if (deadline > 0 && (SystemClock.elapsedRealtime() >= deadline || System.currentTimeMillis() >= wallExpiry)) stop();
    }

    synchronized void stop() {
        deadline = 0;
        wallExpiry = 0;
        computer = false;
        handler.removeCallbacks(expiry);
        new AtomicFile(stateFile()).delete();
        // computer is already false here, so this disables debugging unless it is re-enabled
        // before the posted task runs.
        handler.post(() -> WebView.setWebContentsDebuggingEnabled(computer()));
    }

    /**
     * Returns null unless source, operation and code are all on the allowlists. Only those three
     * strings and the numeric fields below are copied, and every other key is dropped.
     */
    static JSONObject sanitize(JSONObject input) {
        try {
            String operation = input.optString("operation");
            String code = input.optString("code");
            if (!OPERATIONS.contains(operation) || !CODES.contains(code)) return null;
            String source = input.optString("source");
            if (!new HashSet<>(Arrays.asList("app", "tavern", "native")).contains(source)) return null;
            JSONObject output = new JSONObject().put("source", source).put("operation", operation).put("code", code);
            for (String key : Arrays.asList("status", "duration", "rows", "line")) {
                Object value = input.opt(key);
                if (!(value instanceof Number)) continue;
                double number = ((Number) value).doubleValue();
                // Numbers must be whole and between 0 and the bound. Example: status 404.0 becomes
                // 404, while 404.5, 600 and the string "404" are dropped.
                long max = key.equals("status") ? 599 : key.equals("duration") ? LIFETIME : 1_000_000;
                if (Double.isFinite(number) && number == Math.floor(number) && number >= 0 && number <= max) output.put(key, (long) number);
            }
            return output;
        } catch (Exception error) { return null; }
    }

    synchronized void record(JSONObject input) {
        try {
            // The size check comes before the append, so the last line may push the file slightly
            // past MAX_BYTES. Export allows 2048 bytes of slack for this.
            if (!active() || eventsFile().length() >= MAX_BYTES) return;
            JSONObject output = sanitize(input);
            if (output == null) return;
            output.put("at", System.currentTimeMillis()).put("session", id);
            try (FileOutputStream stream = new FileOutputStream(eventsFile(), true)) {
                stream.write((output.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    void record(String operation, String code, int status) {
        try { record(new JSONObject().put("source", "native").put("operation", operation).put("code", code).put("status", status)); }
        catch (Exception ignored) {}
    }

    synchronized File export() throws Exception {
        check();
        JSONArray events = new JSONArray();
        // Reads at most 2048 events. Each line is sanitized again and kept only if it belongs to
        // the current report id and is stamped no more than a minute in the future; malformed
        // lines are skipped.
        if (eventsFile().isFile() && eventsFile().length() <= MAX_BYTES + 2048) try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(eventsFile()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && events.length() < 2048) try {
                JSONObject original = new JSONObject(line);
                JSONObject event = sanitize(original);
                long at = original.optLong("at");
                if (event != null && !id.isEmpty() && id.equals(original.optString("session")) && at > 0 && at <= System.currentTimeMillis() + 60_000) events.put(event.put("at", at));
            } catch (Exception ignored) {}
        }
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        JSONObject content = new JSONObject().put("schema", 1).put("nativeVersion", version)
                .put("contentVersion", contentVersion)
                .put("exportedAt", System.currentTimeMillis()).put("recording", active()).put("events", events);
        // Earlier exports are removed first, so only one export file exists at a time.
        deleteExports();
        exports().mkdirs();
        File output = new File(exports(), "Luoci-diagnostics-" + UUID.randomUUID() + ".json");
        try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(content.toString(2).getBytes(StandardCharsets.UTF_8)); }
        return output;
    }
}
