/*
 * Lets the web page upload a file over HTTPS with a PUT request. The file is either one the user
 * picked in the WebView's file chooser or a temporary file in the app cache. installPicker wraps
 * the chooser so picked URIs are first registered in SelectedMedia on a background thread and
 * reported to the page as JSON, and only then handed to the file input. put checks the request id,
 * URL and headers through UploadPolicy, opens the source, and streams it on a two-thread pool with
 * a fixed body length, rechecking for cancellation between steps. A generation counter is bumped
 * by reset on each page start, on clear and on destroy, which voids selections and uploads begun
 * under an earlier page. reset also aborts every active transfer.
 */
package cn.quametix.linghui;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

@CapacitorPlugin(name = "LuociUpload")
public class LuociUploadPlugin extends Plugin {
    /**
     * Registry of picked files, filled by the chooser wrapper, read by put through sourceId and
     * emptied by reset.
     */
    private final SelectedMedia selected = new SelectedMedia();
    /**
     * A single thread, so picks are registered one at a time and off the UI thread.
     */
    private final ExecutorService picker = Executors.newSingleThreadExecutor();
    /**
     * At most two uploads run at once; further put calls queue.
     */
    private final ExecutorService uploads = Executors.newFixedThreadPool(2);
    /**
     * In-flight transfers keyed by request id. putIfAbsent in put rejects a second request with an
     * id that is already running.
     */
    private final ConcurrentHashMap<String, Transfer> active = new ConcurrentHashMap<>();
    /**
     * Ids cancelled before their upload task started. The task consumes the mark with remove and
     * fails at once.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Read on worker and UI threads and incremented in reset, hence volatile. A task compares it
     * with the value it captured to detect a reset.
     */
    private volatile int generation;

    /**
     * Holds the open input and connection so another thread can abort a blocking copy by closing
     * them. The flag is set first so checks in put see it even if nothing is open yet.
     */
    private static final class Transfer {
        volatile HttpsURLConnection connection;
        volatile InputStream input;
        volatile boolean cancelled;

        /**
         * Called by cancellers, by reset and always by put's finally block, so it may run more
         * than once and while either field is still null.
         */
        void cancel() {
            cancelled = true;
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void load() {
        // Every page start, including a reload, resets the plugin so the new page cannot use the
        // old page's picks or uploads.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                reset();
            }
        });
    }

    public void installPicker() {
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams
            ) {
                // Captured when the chooser opens and compared after the user picks, to tell
                // whether the page changed while the chooser was up.
                int current = generation;
                return super.onShowFileChooser(
                        webView,
                        uris -> picker.execute(() -> {
                            // Registering reads through the content resolver, so it runs on the
                            // picker thread; the returned JSON describes the registered entries.
                            JSONArray json = selected.register(
                                    getContext().getContentResolver(),
                                    uris
                            );
                            // evaluateJavascript and the chooser callback must be used on the UI
                            // thread.
                            getActivity().runOnUiThread(() -> {
                                // A page reload since the chooser opened invalidates the selection
                                if (current != generation) {
                                    selected.discard(json);
                                    // A null value tells the WebView the chooser was dismissed, so
                                    // the reloaded page receives no files.
                                    filePathCallback.onReceiveValue(null);
                                    return;
                                }
                                // The page is told about the registered entries first, and the
                                // file input gets the URIs only in the script's result callback,
                                // after the script has run.
                                webView.evaluateJavascript(
                                        "window.LuociApp?.uploadSources?.selected(" +
                                                json +
                                                ")",
                                        ignored -> filePathCallback.onReceiveValue(uris)
                                );
                            });
                        }),
                        fileChooserParams
                );
            }
        });
    }

    /**
     * The generation is bumped before transfers are cancelled, so a task between checks already
     * sees the mismatch.
     */
    private void reset() {
        generation++;
        selected.clear();
        for (Transfer transfer : active.values()) transfer.cancel();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        reset();
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id", "");
        // Only 36-character hex-and-hyphen ids, the length of a UUID string, are honoured;
        // anything else is ignored, but the call still resolves.
        if (id.matches("[a-f0-9-]{36}")) {
            // Keeps the mark set bounded: once it holds more than 256 ids it is emptied before the
            // new id is added, dropping older unconsumed marks.
            if (cancelled.size() > 256) cancelled.clear();
            cancelled.add(id);
            Transfer transfer = active.get(id);
            if (transfer != null) transfer.cancel();
        }
        call.resolve();
    }

    @PluginMethod
    public void put(PluginCall call) {
        String id = call.getString("id", "");
        if (!id.matches("[a-f0-9-]{36}")) {
            call.reject("上传请求无效");
            return;
        }
        // The transfer is registered before the task is queued, so a cancel arriving while the
        // task waits in the pool finds it and sets its flag.
        Transfer transfer = new Transfer();
        int current = generation;
        if (active.putIfAbsent(id, transfer) != null) {
            call.reject("上传请求重复");
            return;
        }
        uploads.execute(() -> {
            try {
                // Fails a request whose cancel came before the task started, or that was made
                // under an earlier page.
                if (cancelled.remove(id) || current != generation) throw new Exception();
                InputStream input;
                long size;
                String url = call.getString("url", "");
                JSObject object = call.getObject("headers", new JSObject());
                // Header names and values are copied into an insertion-ordered map and later set
                // on the connection in that order.
                Map<String, String> headers = new LinkedHashMap<>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    headers.put(key, object.getString(key));
                }
                // Returns the content type that decides the size limit; any rejection throws and
                // ends in the generic failure below.
                String type = UploadPolicy.validate(url, headers);
                long maxBytes = UploadPolicy.maxBytes(type);
                String sourceId = call.getString("sourceId");
                if (sourceId != null) {
                    SelectedMedia.Entry entry = selected.get(sourceId);
                    size = entry.size;
                    // The size the page claims must equal the size recorded when the file was
                    // picked, as UploadPolicy interprets it against the limit.
                    if (size != UploadPolicy.selectedSize(call.getData().opt("size"), maxBytes)) {
                        throw new Exception();
                    }
                    // A picked file with a known type must match the type in the headers; an empty
                    // recorded type skips this check.
                    if (!entry.type.isEmpty() && !entry.type.equals(type)) throw new Exception();
                    input = getContext().getContentResolver().openInputStream(entry.uri);
                } else {
                    File file = GalleryFiles.source(
                            getContext().getCacheDir(),
                            call.getString("uri", "")
                    );
                    // Only cache files whose names pass isTemporaryUpload may be sent.
                    if (!UploadPolicy.isTemporaryUpload(file.getName())) throw new Exception();
                    size = file.length();
                    input = new FileInputStream(file);
                }
                // The input is published before the checks below, so a concurrent cancel can close
                // it.
                transfer.input = input;
                // openInputStream may return null; try-with-resources skips closing a null
                // resource, and the null check below fails the call.
                try (input) {
                    if (input == null ||
                            size < 1 ||
                            size > maxBytes ||
                            transfer.cancelled ||
                            current != generation) {
                        throw new Exception();
                    }
                    // The cast throws for a non-HTTPS URL, which also ends in rejection.
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    transfer.connection = connection;
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(60_000);
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // The request announces exactly size bytes, so the copy must write that many
                    // for the request to complete.
                    connection.setFixedLengthStreamingMode(size);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Checked again before getOutputStream, since opening the stream starts the
                    // network exchange.
                    if (transfer.cancelled || current != generation) throw new Exception();
                    try (OutputStream output = connection.getOutputStream()) {
                        UploadPolicy.copy(
                                input,
                                output,
                                size,
                                maxBytes,
                                () -> transfer.cancelled || current != generation
                        );
                    }
                    // Any HTTP status is passed back to the page, error codes included; only
                    // exceptions and cancellation reject.
                    int status = connection.getResponseCode();
                    if (transfer.cancelled || current != generation) throw new Exception();
                    call.resolve(new JSObject().put("status", status));
                }
            } catch (Exception exception) {
                // Every failure, cancellation included, reaches the page as the same message.
                call.reject("文件上传失败，请重试。");
            } finally {
                // Runs on success too: closes the input and disconnects. remove(id, transfer)
                // deletes only this request's own entry, and the leftover cancel mark is cleared.
                transfer.cancel();
                active.remove(id, transfer);
                cancelled.remove(id);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // reset voids the generation first, so tasks still queued after shutdown fail their first
        // check instead of uploading.
        reset();
        picker.shutdown();
        uploads.shutdown();
    }
}
