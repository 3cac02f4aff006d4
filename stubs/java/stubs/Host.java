/*
 * The host's part, played under Robolectric for the start console and the tests: it prepares what
 * Android would give the app (a keystore, a WebView package, a default browser, the media and
 * documents providers, libnode.so in the native library folder), launches MainActivity, posts what
 * the page would post, answers the page's scripts, runs the services that the app starts and
 * stops, and prints what the app sends back, one line each with a word saying which.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import cn.quametix.linghui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    static final Map<String, WebViewCompat.WebMessageListener> listeners = new ConcurrentHashMap<>();
    private static final Deque<Map.Entry<String, ValueCallback<String>>> waiting = new ArrayDeque<>();
    /** Every line printed since the host started. */
    public static final List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
    static volatile boolean echo;

    public final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger callbacks = new AtomicInteger();
    private final Set<String> notifications = new HashSet<>();
    private ShadowActivity.IntentForResult forResult;
    private ShadowActivity.PermissionsRequest answered;
    private Dialog dialog;
    private int toasts;
    private long clock = System.nanoTime();

    static void print(String word, String text) {
        String line = word + " " + text;
        lines.add(line);
        if (echo) System.out.println(line);
    }

    /**
     * No script runs here, unlike in a WebView: each is only printed, and its callback, if any,
     * waits until answer() supplies a value.
     */
    static synchronized void evaluated(String script, ValueCallback<String> callback) {
        print("js", script);
        if (callback == null) return;
        // The bridge's own event scripts are answered as the page's bridge script answers them.
        if (script.startsWith("window.Capacitor.")) new android.os.Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        else waiting.add(Map.entry(script, callback));
    }

    public Host() throws Exception {
        this(null);
    }

    /** Launches MainActivity fresh with this intent, as a launcher or another app does. */
    public Host(Intent launch) throws Exception {
        lines.clear();
        listeners.clear();
        // A new process: the app's process-wide singletons and the default night mode start anew.
        for (String[] field : new String[][] {{"Diagnostics", "instance"}, {"TavernAssets", "prepared"}}) {
            // Clearing these static fields stands in for a new process, since here the JVM and its
            // loaded classes live on from one Host to the next.
            java.lang.reflect.Field value = Class.forName("cn.quametix.linghui." + field[0]).getDeclaredField(field[1]);
            value.setAccessible(true);
            value.set(null, null);
        }
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        synchronized (Host.class) {
            waiting.clear();
        }
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        installBrowser();
        // The primary shared storage volume, which Environment.isExternalStorageManager() reads.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        // All-files access is off until granted, as on a new install.
        application.getSystemService(android.app.AppOpsManager.class).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                application.getApplicationInfo().uid, application.getPackageName(), android.app.AppOpsManager.MODE_DEFAULT);
        Robolectric.setupContentProvider(HostProviders.Media.class, "media");
        Robolectric.setupContentProvider(HostProviders.Picked.class, HostProviders.Picked.AUTHORITY);
        // As installing the APK would: the native library folder holds the node executable.
        File libraries = new File(application.getFilesDir().getParentFile(), "lib");
        libraries.mkdirs();
        File node = new File(libraries, "libnode.so");
        // The executable is linked from the first folder on PATH holding a runnable node rather
        // than unpacked from an APK, and a link left from an earlier run is kept.
        if (!node.exists()) Files.createSymbolicLink(node.toPath(), Paths.get(which("node")));
        application.getApplicationInfo().nativeLibraryDir = libraries.getAbsolutePath();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        pump();
    }

    private static String which(String name) {
        for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
            File file = new File(folder, name);
            if (file.canExecute()) return file.getAbsolutePath();
        }
        throw new IllegalStateException(name + " not found");
    }

    private void installBrowser() {
        PackageManager manager = application.getPackageManager();
        ActivityInfo browser = new ActivityInfo();
        browser.packageName = "org.example.browser";
        browser.name = "org.example.browser.BrowserActivity";
        browser.exported = true;
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        PackageInfo info = new PackageInfo();
        info.packageName = browser.packageName;
        info.applicationInfo = browser.applicationInfo;
        shadowOf(manager).installPackage(info);
        shadowOf(manager).addOrUpdateActivity(browser);
        ComponentName component = new ComponentName(browser.packageName, browser.name);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_APP_BROWSER);
        shadowOf(manager).addIntentFilterForActivity(component, main);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(manager).addIntentFilterForActivity(component, web);
    }

    /** Runs the main looper's work and reports what the app asked of the host meanwhile. */
    public void pump() throws Exception {
        // The looper's clock follows the real one, so delayed work comes due.
        long elapsed = System.nanoTime() - clock;
        clock += elapsed;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(elapsed));
        Intent intent;
        // Services the app starts or stops run only when pump() reaches them, not on their own.
        // Each one is created on its first start and reused until stopped, and its start ids come
        // from the same counter as bridge callback ids, so they rise with gaps.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            print("service", "start " + name);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, callbacks.incrementAndGet());
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            print("service", "stop " + name);
            ServiceController<? extends Service> service = services.remove(name);
            if (service != null) service.destroy();
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        // Every start is printed below; one that wants a result is kept for result().
        while ((started = shadow.getNextStartedActivityForResult()) != null) if (started.requestCode >= 0) forResult = started;
        while ((intent = shadow.getNextStartedActivity()) != null) print("activity", describe(intent));
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) print("activity", describe(intent));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the newest shown dialog is printed, and only once.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            describe(latest);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast", ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> now = new HashSet<>();
        for (android.service.notification.StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Notifications are told apart by tag, title and text, not by id, so a changed text
            // prints as one cancel and one post.
            String key = posted.getTag() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.add(key);
            if (!notifications.contains(key)) print("notification", "posted " + key);
        }
        for (String key : notifications) if (!now.contains(key)) print("notification", "cancelled " + key);
        notifications.clear();
        notifications.addAll(now);
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Object stream = (inner == null ? intent : inner).getParcelableExtra(Intent.EXTRA_STREAM);
        return intent.toUri(0) + (inner == null ? "" : " -> " + inner.toUri(0)) + (stream == null ? "" : " stream " + stream);
    }

    private static void describe(Dialog dialog) {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        StringBuilder items = new StringBuilder();
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.append(" [").append(i).append("] ").append(list.getAdapter().getItem(i));
        }
        print("dialog", shadow.getTitle() + " | " + shadow.getMessage() + items);
    }

    /** Pumps until the condition holds, failing after the timeout. */
    public void await(BooleanSupplier condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; last lines: " + tail());
            Thread.sleep(10);
        }
    }

    private static String tail() {
        List<String> copy = List.copyOf(lines);
        return String.join("\n", copy.subList(Math.max(0, copy.size() - 15), copy.size()));
    }

    private JavaScriptReplyProxy reply(String name) {
        return new JavaScriptReplyProxy() {
            // Replies only become printed lines; no page receives them.
            @Override public void postMessage(String message) { print("reply", name + " " + message); }
            @Override public void postMessage(byte[] message) { print("reply", name + " " + message.length + " bytes"); }
        };
    }

    /** Posts a web message from the page's main frame to the listener registered under name. */
    public void post(String name, WebMessageCompat message) throws Exception {
        WebViewCompat.WebMessageListener listener = listeners.get(name);
        if (listener == null) throw new IllegalStateException("no web message listener " + name);
        listener.onPostMessage(activity.getBridge().getWebView(), message, Uri.parse("https://localhost"), true, reply(name));
        pump();
    }

    /** Posts a bridge message as the page's bridge script does; returns its callback id. */
    public String send(String plugin, String method, JSONObject options) throws Exception {
        String id = "t" + callbacks.incrementAndGet();
        post("androidBridge", new WebMessageCompat(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString()));
        return id;
    }

    /** Waits for the answer to a bridge message. */
    public JSONObject awaitReply(String id, long millis) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        String[] found = new String[1];
        await(() -> {
            // Capacitor answers through the reply proxy, or by a script before it holds one.
            for (String line : lines) {
                if (line.contains(marker) && line.startsWith("reply androidBridge ")) found[0] = line.substring(20);
                if (line.contains(marker) && line.startsWith("js window.Capacitor.fromNative(")) found[0] = line.substring(31, line.length() - 1);
            }
            return found[0] != null;
        }, millis);
        return new JSONObject(found[0]);
    }

    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return awaitReply(send(plugin, method, options), 10_000);
    }

    /** Answers the oldest script that still waits for the page's value. */
    public void answer(String value) throws Exception {
        answer("", value);
    }

    /** Answers the oldest waiting script that starts with prefix. */
    public void answer(String prefix, String value) throws Exception {
        Map.Entry<String, ValueCallback<String>> found = null;
        synchronized (Host.class) {
            for (Map.Entry<String, ValueCallback<String>> entry : waiting) {
                if (entry.getKey().startsWith(prefix)) {
                    found = entry;
                    break;
                }
            }
            waiting.remove(found);
        }
        if (found == null) throw new IllegalStateException("no script waits for an answer");
        found.getValue().onReceiveValue(value);
        pump();
    }

    public static boolean printed(String prefix) {
        for (String line : lines) if (line.startsWith(prefix)) return true;
        return false;
    }

    /** The page's file input is clicked in the visible WebView; the picker returns these files. */
    public void choose(File... files) throws Exception {
        WebView view = visibleWebView(activity.findViewById(android.R.id.content));
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            // The chooser parameters are fixed at multiple files of any type and no capture,
            // whatever the page's input asks for.
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        };
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> print("file input",
                uris == null ? "cancelled" : java.util.Arrays.toString(uris)), params);
        pump();
        result(android.app.Activity.RESULT_OK, files);
    }

    /**
     * The page in the visible WebView asks for a resource ("audio", "video" or the full
     * android.webkit.resource name); the app's answer is printed.
     */
    public void ask(String resource) throws Exception {
        WebView view = visibleWebView(activity.findViewById(android.R.id.content));
        String name = resource.startsWith("android.webkit.resource.") ? resource
                : "android.webkit.resource." + resource.toUpperCase(Locale.ROOT) + "_CAPTURE";
        Uri page = Uri.parse(view.getUrl());
        Uri origin = new Uri.Builder().scheme(page.getScheme()).encodedAuthority(page.getEncodedAuthority()).build();
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[] {name}; }
            // Granting or denying only prints a line; no capture starts.
            @Override public void grant(String[] resources) { print("permission", "granted " + java.util.Arrays.toString(resources)); }
            @Override public void deny() { print("permission", "denied"); }
        });
        pump();
    }

    /** Clicks the shown view that displays text. */
    public void click(String text) throws Exception {
        if (!click(activity.findViewById(android.R.id.content), text)) throw new IllegalStateException("nothing shows " + text);
        pump();
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static WebView visibleWebView(View view) {
        // When several WebViews are shown, the last one in child order wins.
        if (view instanceof WebView) return view.isShown() ? (WebView) view : null;
        WebView found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView child = visibleWebView(((ViewGroup) view).getChildAt(i));
                if (child != null) found = child;
            }
        }
        return found;
    }

    /** Answers the last activity started for a result, with the given files as content uris. */
    public void result(int code, File... files) throws Exception {
        // A plugin's thread logs its start before the request for a result, so the latter may come a moment later.
        for (int i = 0; forResult == null && i < 50; i++) {
            Thread.sleep(10);
            pump();
        }
        if (forResult == null) throw new IllegalStateException("no activity was started for a result");
        Intent data = null;
        if (files.length > 0) {
            data = new Intent().setData(HostProviders.Picked.uri(files[0]));
            // Picked files are served through the host's own provider: the first file as the data
            // uri, and all of them in a clip with an empty label.
            ClipData clip = ClipData.newRawUri("", HostProviders.Picked.uri(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(HostProviders.Picked.uri(files[i])));
            data.setClipData(clip);
        }
        ShadowActivity.IntentForResult request = forResult;
        forResult = null;
        shadowOf(activity).receiveResult(request.intent, code, data);
        pump();
    }

    /** Grants a runtime permission ("allfiles": all-files access) and answers a pending request. */
    public void grant(String permission) throws Exception {
        if ("allfiles".equals(permission)) {
            permission = android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
        }
        // The permission is granted outright, with no dialog. A pending request not yet answered
        // then gets each requested permission's current state, so any that were not granted come
        // back denied.
        shadowOf(application).grantPermissions(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            // The permission screen's result, which the activity dispatches itself and so ends the request.
            Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, data);
        }
        pump();
    }

    /** Sends a broadcast as a shell holding DUMP does. */
    public void broadcast(String action) throws Exception {
        // The app itself is granted DUMP, since the broadcast here is sent from the app's own
        // context rather than from a shell.
        shadowOf(application).grantPermissions(android.Manifest.permission.DUMP);
        application.sendBroadcast(new Intent(action));
        pump();
    }

    public void restart() throws Exception {
        controller.recreate();
        activity = controller.get();
        pump();
    }

    public ActivityController<MainActivity> controller() {
        return controller;
    }

    /** Ends the activity and the services that still run. */
    public void close() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
