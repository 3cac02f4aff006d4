/*
 * Connects the web app to a local roleplay runtime. A call is checked against the account API, a
 * shared data folder is located, and a loopback runtime service is started or reused, given the
 * user's session, and then shown by the host activity. Calls run one at a time on the worker
 * executor. The sessionEpoch counter, which close bumps, cancels any work still in flight.
 * runtime.json in the no-backup directory keeps the running runtime's origin, port and token
 * between calls. Staged updates are downloaded on a separate executor and tried first on the next
 * start, with fallback to the current copy and then to the bundled copy.
 */
package cn.quametix.linghui;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "LuociTavern")
public class LuociTavernPlugin extends Plugin {
    /**
     * Shared generator behind secret(), which makes both the runtime tokens and the health-check
     * challenges.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Single thread, so warmup, open, checkUpdates and close run in the order they were submitted
     * and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keeps update downloads and pruning off the worker, so a long download does not hold up open
     * or close. With one thread, a prune queues behind any staging.
     */
    private final ExecutorService updates = Executors.newSingleThreadExecutor();
    private final TavernUpdateCheck updateCheck = new TavernUpdateCheck();
    /**
     * Volatile because the update thread writes it and getUpdateStatus reads it. Each change swaps
     * in a new object rather than editing the old one.
     */
    private volatile JSObject updateStatus = new JSObject().put("phase", "idle");
    /**
     * Each task captures this value when it starts. Once close increments it, the older tasks fail
     * requireCurrent at their next check.
     */
    private final AtomicLong sessionEpoch = new AtomicLong();
    /**
     * In-memory copy of the last account that passed the check. identity reuses it for 30 seconds
     * of elapsed time when the session hash matches.
     */
    private JSONObject verifiedAccount;
    private long verifiedAt;

    /**
     * A negative progress leaves the field out. Other values are capped, so 150 is sent as 100.
     */
    private void updateStatus(String phase, int progress) {
        JSObject status = new JSObject().put("phase", phase);
        if (progress >= 0) status.put("progress", Math.min(100, progress));
        updateStatus = status;
        notifyListeners("updateStatus", status);
    }

    /**
     * An update that is already staged short-circuits to "ready" with no network call. When
     * updateCheck.start returns false, nothing is published or run. finish is always called, with
     * the success flag.
     */
    private void checkUpdate(TavernUpdates updates, File bundled, boolean force) {
        if (updates.pending() > 0) {
            updateStatus("ready", -1);
            return;
        }
        if (!updateCheck.start(SystemClock.elapsedRealtime(), force)) return;
        updateStatus("checking", -1);
        this.updates.execute(() -> {
            boolean succeeded = false;
            try {
                // Multiplying by 100L keeps large byte counts from overflowing int. For example,
                // done 3,000,000 and total 12,000,000 gives 25. A total of 0 or less reports 0.
                updates.stage(bundled, (done, total) -> updateStatus(
                    "downloading",
                    total > 0 ? (int)(done * 100L / total) : 0
                ));
                succeeded = true;
                // Once staging ends, the status depends on whether anything is now pending.
                updateStatus(updates.pending() > 0 ? "ready" : "idle", -1);
            } catch (Exception error) {
                updateStatus("failed", -1);
                // Only the exception class name is logged, never its message.
                Log.w("LuociTavern", "酒馆更新暂不可用：" + error.getClass().getSimpleName());
            } finally {
                updateCheck.finish(SystemClock.elapsedRealtime(), succeeded);
            }
        });
    }

    /**
     * Runs on the update executor, so it never overlaps a stage call.
     */
    private void pruneUpdates(TavernUpdates updates) {
        this.updates.execute(() -> {
            try {
                updates.pruneObsoleteBaselines();
            } catch (IOException ignored) {
                Log.w("LuociTavern", "未能清理部分旧版酒馆文件");
            }
        });
    }

    /**
     * Makes 32 random bytes and hex-encodes them. Used for the runtime session token, the local
     * page token and each health challenge.
     */
    private static String secret() {
        byte[] value = new byte[32];
        random.nextBytes(value);
        return TavernAssets.hex(value);
    }

    /**
     * Lives under the no-backup files directory, so the account cache, runtime config, ready
     * marker and log are left out of device backups.
     */
    private File privateFile(String name) {
        return new File(new File(getContext().getNoBackupFilesDir(), "tavern"), name);
    }

    /**
     * Passes 32768 as the read limit to TavernAssets.read.
     */
    private static JSONObject read(File file) throws Exception {
        return new JSONObject(TavernAssets.read(new FileInputStream(file), 32768));
    }

    /**
     * AtomicFile writes to a side file and commits only on finishWrite, so readers of runtime.json
     * or account.json never see half-written JSON. On failure, failWrite throws the partial file
     * away and the original error is rethrown.
     */
    private static void write(File file, JSONObject value) throws Exception {
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException();
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) atomic.failWrite(stream);
            throw error;
        }
    }


    /**
     * The value must equal one fixed origin string exactly. A missing value defaults to "" and
     * fails. Any mismatch throws IOException, which preparePage reports as a start failure.
     */
    private String apiOrigin(PluginCall call) throws Exception {
        String value = call.getString("apiOrigin", "");
        URI uri = new URI(value);
        if (!value.equals("https://app-origin.example") || uri.getUserInfo() != null
            || uri.getQuery() != null || uri.getFragment() != null
            || uri.getPath() != null && !uri.getPath().isEmpty()) throw new IOException();
        return value;
    }

    /**
     * Returns a small account record with id, name, roleplayAllowed and sessionHash. It checks the
     * memory cache first, then GET /api/me with the sid as a bearer token, and finally the on-disk
     * account.json, but only when the request cannot connect.
     */
    private JSONObject identity(String origin, String sid, boolean revalidate) throws Exception {
        File cached = privateFile("account.json");
        // Hashing origin and sid together ties every cached record to this exact session without
        // writing the sid to disk.
        String sessionHash = TavernAssets.digest(origin + "\0" + sid);
        // preparePage passes revalidate as !userRequest, so a warmup always goes to the network
        // while open may reuse a result up to 30 seconds old.
        if (!revalidate && verifiedAccount != null
            && sessionHash.equals(verifiedAccount.optString("sessionHash"))
            && SystemClock.elapsedRealtime() - verifiedAt < 30_000) return verifiedAccount;
        HttpURLConnection connection = (HttpURLConnection)new URL(origin + "/api/me").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Redirects are not followed. A 3xx status therefore ends in the SecurityException below,
        // and the bearer token is never sent on to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + sid);
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException error) {
            // Offline: accept the cached account if it belongs to this session and may roleplay
            if (!cached.isFile()) throw error;
            JSONObject value = read(cached);
            if (sessionHash.equals(value.optString("sessionHash"))
                && (value.optBoolean("roleplayAllowed") || value.optBoolean("admin"))) return value;
            throw error;
        }
        try {
            if (status == 200) {
                // Reads at most 1 MiB of response body.
                JSONObject body = new JSONObject(TavernAssets.read(connection.getInputStream(), 1 << 20));
                JSONObject user = body.getJSONObject("user");
                // Access needs either an admin user or the "extended" access tier. Any other
                // account loses its disk cache and memory cache.
                if (!user.optBoolean("isAdmin", false)
                    && !"extended".equals(body.optString("accessTier"))) {
                    new AtomicFile(cached).delete();
                    verifiedAccount = null;
                    throw new SecurityException();
                }
                // Records written here always have roleplayAllowed true, and that flag is what
                // lets the offline path accept them.
                JSONObject value = new JSONObject()
                    .put("id", String.valueOf(user.get("id")))
                    .put("name", user.optString("username", "User"))
                    .put("roleplayAllowed", true)
                    .put("sessionHash", sessionHash);
                write(cached, value);
                verifiedAccount = value;
                verifiedAt = SystemClock.elapsedRealtime();
                return value;
            }
            // Only 401 and 403 remove the disk cache. Other statuses, such as 500, keep it but
            // still fail this call.
            if (status == 401 || status == 403) new AtomicFile(cached).delete();
            verifiedAccount = null;
            throw new SecurityException();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Needs API 30 or later and all-files access. Otherwise it throws SecurityException, which
     * preparePage reports as TAVERN_FORBIDDEN.
     */
    private File dataRoot() throws Exception {
        if (Build.VERSION.SDK_INT < 30 || !Environment.isExternalStorageManager()) {
            throw new SecurityException("library");
        }
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        new LibraryFiles(documents).prepare();
        File data = new File(new File(documents, LibraryFiles.DIRECTORY_NAME), "tavern");
        // Comparing the canonical and absolute paths rejects a path that passes through a symlink.
        // The folder must also end up as a readable, writable directory.
        if (!data.getCanonicalPath().equals(data.getAbsolutePath())
            || !data.isDirectory() && !data.mkdirs() || !data.canRead() || !data.canWrite()) {
            throw new IOException();
        }
        return data;
    }

    /**
     * ready.json must exist before the network is tried. The runtime must then answer /health with
     * 200 and a proof header that matches the HMAC computed here. Any exception, including a 500
     * ms timeout, counts as not alive.
     */
    private boolean alive(JSONObject runtime) {
        try {
            if (!privateFile("ready.json").isFile()) return false;
            String challenge = secret();
            HttpURLConnection connection = (HttpURLConnection)new URL(runtime.getString("publicOrigin")
                + "/health").openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);
            connection.setRequestProperty("X-Luoci-Challenge", challenge);
            // The runtime proves it holds the session token by answering with an HMAC of the challenge
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(runtime.getString("sessionToken")
                .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = TavernAssets.hex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
            // A missing proof header becomes the text "null", which never equals a hex HMAC.
            // isEqual compares the bytes in constant time.
            boolean ok = connection.getResponseCode() == 200
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    String.valueOf(connection.getHeaderField("X-Luoci-Proof"))
                        .getBytes(StandardCharsets.UTF_8));
            connection.disconnect();
            return ok;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The bundled copy gets a 90-second startup limit.
     */
    private JSONObject start(File directory, File data, String apiOrigin) throws Exception {
        return start(directory, data, apiOrigin, 90_000);
    }

    /**
     * Reuses the runtime in runtime.json only if it has the same API origin, the same project
     * directory and passes the health check. Otherwise the service is stopped and a new one is
     * started with a fresh port and token.
     */
    private JSONObject start(File directory, File data, String apiOrigin, long deadlineMillis) throws Exception {
        File connectionFile = privateFile("runtime.json");
        if (connectionFile.isFile()) {
            JSONObject current = read(connectionFile);
            if (apiOrigin.equals(current.optString("apiOrigin"))
                && directory.getAbsolutePath().equals(current.optString("project")) && alive(current)) return current;
        }
        getContext().stopService(new Intent(getContext(), TavernRuntimeService.class));
        Thread.sleep(150);
        int port;
        // Binding port 0 on loopback lets the system pick a free port. The socket is then closed
        // so the service can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        JSONObject connection = new JSONObject()
            .put("project", directory.getAbsolutePath())
            .put("embedded", true)
            .put("apiOrigin", apiOrigin)
            .put("sessionToken", secret())
            .put("publicOrigin", "http://127.0.0.1:" + port)
            .put("readyFile", privateFile("ready.json").getAbsolutePath())
            .put("diagnosticsFile", Diagnostics.get(getContext()).stateFile().getAbsolutePath());
        // Removes the old ready marker first, so alive returns false until the new process has
        // written the file again.
        new AtomicFile(privateFile("ready.json")).delete();
        write(connectionFile, connection);
        Intent service = new Intent(getContext(), TavernRuntimeService.class)
            .putExtra("directory", directory.getAbsolutePath())
            .putExtra("connection", connectionFile.getAbsolutePath())
            .putExtra("data", data.getAbsolutePath())
            .putExtra("port", port)
            .putExtra("log", privateFile("runtime.log").getAbsolutePath());
        getContext().startService(service);
        // Polls every 100 ms by wall-clock time. If the deadline passes, it throws IOException,
        // and the callers treat that as a failed start.
        long deadline = System.currentTimeMillis() + deadlineMillis;
        while (System.currentTimeMillis() < deadline) {
            if (alive(connection)) return connection;
            Thread.sleep(100);
        }
        throw new IOException();
    }

    /**
     * POSTs the request JSON to the runtime's control endpoint, authenticated with the runtime's
     * session token. preparePage uses it to hand over the user session and close uses it to send a
     * clear request. Any status other than 200 throws IOException.
     */
    private void session(JSONObject runtime, JSONObject request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(runtime.getString("publicOrigin")
            + "/_luoci/session").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Luoci-Control-Token", runtime.getString("sessionToken"));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() == 200;
        connection.disconnect();
        if (!ok) throw new IOException();
    }

    /**
     * A CancellationException here means the activity is gone or closing. Called directly, that is
     * reported as TAVERN_SESSION_CHANGED.
     */
    private MainActivity host() {
        if (!(getActivity() instanceof MainActivity) || getActivity().isFinishing()
            || getActivity().isDestroyed()) throw new CancellationException();
        return (MainActivity)getActivity();
    }

    private void requireCurrent(long epoch) {
        if (epoch != sessionEpoch.get()) throw new CancellationException();
    }

    /**
     * Runs the action on the UI thread after checking the epoch and the host again there. It waits
     * up to 5 seconds, and a timeout surfaces as TimeoutException. cancel(false) in finally stops
     * a task that has not started yet from running later. An exception thrown inside the action, a
     * CancellationException included, reaches the caller wrapped in ExecutionException.
     */
    private <T> T onMain(long epoch, Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(() -> {
            requireCurrent(epoch);
            host();
            return action.call();
        });
        host().runOnUiThread(task);
        try {
            return task.get(5, TimeUnit.SECONDS);
        } finally {
            task.cancel(false);
        }
    }

    /**
     * closeTavern hands back a pending result, waited on for up to 20 seconds. A false result
     * means the page refused to close.
     */
    private void closePage(long epoch) throws Exception {
        if (!onMain(epoch, () -> host().closeTavern()).get(20, TimeUnit.SECONDS)) {
            throw new IOException("Page has unsaved data");
        }
    }

    /**
     * Hands an already-running runtime back to the host. Unlike start, this does not compare the
     * project directory. The host's boolean answer decides whether reuse happened.
     */
    private boolean useOpenTavern(
        String apiOrigin, String sessionHash, boolean enter, long epoch
    ) throws Exception {
        File connectionFile = privateFile("runtime.json");
        if (!connectionFile.isFile()) return false;
        JSONObject runtime = read(connectionFile);
        if (!apiOrigin.equals(runtime.optString("apiOrigin")) || !alive(runtime)) return false;
        return onMain(epoch, () -> host().reuseTavern(sessionHash, runtime.getString("publicOrigin"), enter));
    }


    private void preparePage(PluginCall call, boolean userRequest) {
        long epoch = sessionEpoch.get();
        worker.execute(() -> {
            try {
                requireCurrent(epoch);
                String sid = call.getString("sid", "");
                // The sid must be exactly 64 hex characters.
                if (!sid.matches("[a-fA-F0-9]{64}")) throw new SecurityException();
                String apiOrigin = apiOrigin(call);
                JSONObject identity = identity(apiOrigin, sid, !userRequest);
                requireCurrent(epoch);
                String sessionHash = identity.getString("sessionHash");
                File data = dataRoot();
                File bundled = TavernAssets.prepare(getContext());
                TavernUpdates updates = new TavernUpdates(getContext(), bundled);
                // Open skips reuse while an update is staged, so the update gets applied on an
                // explicit open. A warmup always tries reuse first.
                if ((!userRequest || updates.pending() == 0) && useOpenTavern(apiOrigin, sessionHash, userRequest, epoch)) {
                    checkUpdate(updates, bundled, false);
                    call.resolve(new JSObject().put(userRequest ? "opened" : "ready", true).put("resident", true));
                    return;
                }
                File directory = updates.current(bundled);
                // The open page must close before its runtime is replaced. If there is unsaved
                // data, the whole call fails.
                closePage(epoch);
                requireCurrent(epoch);
                // Local token for this page. It goes to the runtime in the session body and to the
                // host in prepareTavern.
                String token = secret();
                JSONObject session = new JSONObject()
                    .put("id", identity.getString("id"))
                    .put("name", identity.getString("name"))
                    .put("sid", sid)
                    .put("localToken", token);
                JSONObject runtime;
                boolean fallback = false;
                long candidate = updates.pending();
                // Try a staged update first; on failure fall back to the current version
                if (candidate > 0) {
                    try {
                        // A staged candidate gets only 12 seconds to start. The candidate is
                        // activated only after both start and the session handoff succeed.
                        runtime = start(updates.attempt(candidate), data, apiOrigin, 12_000);
                        session(runtime, session);
                        updates.activate(candidate);
                        updateStatus("applied", -1);
                    } catch (Exception error) {
                        updateStatus("fallback", -1);
                        Log.w("LuociTavern", "新版酒馆启动失败，使用原版本");
                        fallback = true;
                        // A null runtime sends control on to the current version below.
                        runtime = null;
                    }
                } else runtime = null;
                if (runtime == null) {
                    try {
                        // The bundled copy gets 90 seconds and an updated copy gets 12.
                        runtime = start(directory, data, apiOrigin,
                            directory.equals(bundled) ? 90_000 : 12_000);
                        session(runtime, session);
                    } catch (Exception error) {
                        // A failure of the bundled copy has nothing left to fall back to, so the
                        // error propagates.
                        if (directory.equals(bundled)) throw error;
                        updateStatus("fallback", -1);
                        directory = bundled;
                        fallback = true;
                        runtime = start(directory, data, apiOrigin);
                        session(runtime, session);
                        // Activates 0, the same value pending() reports when nothing is staged,
                        // after the bundled copy has started.
                        updates.activate(0);
                    }
                }
                pruneUpdates(updates);
                // After any fallback, no new update check is started.
                if (!fallback) checkUpdate(updates, bundled, false);
                JSONObject ready = runtime;
                requireCurrent(epoch);
                onMain(epoch, () -> {
                    host().prepareTavern(ready.getString("publicOrigin"), token, sessionHash, userRequest);
                    return null;
                });
                call.resolve(new JSObject().put(userRequest ? "opened" : "ready", true).put("resident", true));
            } catch (CancellationException error) {
                call.reject("登录状态已变化，请重新进入", "TAVERN_SESSION_CHANGED");
            } catch (SecurityException error) {
                verifiedAccount = null;
                call.reject("请确认当前账号可用角色扮演，并允许访问手机资料库", "TAVERN_FORBIDDEN");
            } catch (Exception error) {
                call.reject(userRequest ? "酒馆未能启动，请检查手机剩余空间后重试" :
                    "酒馆暂未预热，进入时将重新启动", "TAVERN_START_FAILED");
            }
        });
    }

    /**
     * Starts the runtime in the background without user intent. It resolves with ready=true, or
     * rejects with a message saying entry will retry.
     */
    @PluginMethod
    public void warmup(PluginCall call) {
        preparePage(call, false);
    }

    /**
     * Explicit entry. It resolves with opened=true.
     */
    @PluginMethod
    public void open(PluginCall call) {
        preparePage(call, true);
    }

    /**
     * Returns the latest snapshot immediately, without checking anything.
     */
    @PluginMethod
    public void getUpdateStatus(PluginCall call) {
        call.resolve(updateStatus);
    }

    /**
     * Always revalidates the account and forces an update check. The resolved status is read
     * before the asynchronous check finishes.
     */
    @PluginMethod
    public void checkUpdates(PluginCall call) {
        long epoch = sessionEpoch.get();
        worker.execute(() -> {
            try {
                String apiOrigin = apiOrigin(call);
                String sid = call.getString("sid", "");
                if (!sid.matches("[a-fA-F0-9]{64}")) throw new SecurityException();
                identity(apiOrigin, sid, true);
                requireCurrent(epoch);
                File bundled = TavernAssets.prepare(getContext());
                checkUpdate(new TavernUpdates(getContext(), bundled), bundled, true);
                call.resolve(updateStatus);
            } catch (Exception error) {
                call.reject("酒馆更新检查未完成，请稍后重试", "TAVERN_UPDATE_FAILED");
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        // The epoch is incremented on the calling thread before queueing. Work still running can
        // therefore cancel before this close reaches the worker.
        long epoch = sessionEpoch.incrementAndGet();
        worker.execute(() -> {
            try {
                verifiedAccount = null;
                closePage(epoch);
                File connection = privateFile("runtime.json");
                if (connection.isFile()) {
                    JSONObject runtime = read(connection);
                    // Clears the runtime's user session first, and only if that runtime still
                    // answers the health check.
                    if (alive(runtime)) session(runtime, new JSONObject().put("clear", true));
                }
                // runtime.json is left in place. Because of that, a later start can compare
                // against it and alive will report the stopped runtime as dead.
                getContext().stopService(new Intent(getContext(), TavernRuntimeService.class));
                call.resolve();
            } catch (Exception error) {
                call.reject("酒馆暂未关闭，资料未保存时请稍后重试");
            }
        });
    }
}
