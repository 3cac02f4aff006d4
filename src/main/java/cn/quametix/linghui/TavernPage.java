/*
 * Builds a full-screen layer over the workbench: a bar, a navigation list hidden until asked for,
 * and a WebView for the runtime's local site. The constructor attaches the layer hidden, sets the
 * session cookie and starts the first load. show and hide swap the layer with the workbench and
 * report each change through visibilityChanged. File choosing and microphone access go out through
 * the activity, so the activity must pass its result callbacks to fileResult and permissionResult,
 * which answer the stored callback or request. close asks the page before tearing down, while
 * destroy tears down at once and releases anything still pending.
 */
package cn.quametix.linghui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tavern runtime's page, overlaid on the workbench in the activity's content view, with a bar
 * that leads back to the workbench and to the web app's pages.
 */
final class TavernPage {
    /**
     * Request codes that fileResult and permissionResult match on, so the activity can offer them
     * every result and treat a false return as belonging elsewhere.
     */
    private static final int FILE_REQUEST = 0x7a01;
    private static final int PERMISSION_REQUEST = 0x7a02;

    private final Activity activity;
    private final ViewGroup content;
    private final View workbench;
    private final String link;
    private final String sessionHash;
    private final Runnable visibilityChanged;
    private final LinearLayout page;
    private final LinearLayout navigation;
    private final WebView view;
    private Consumer<TavernPage> load;
    private Consumer<String> navigate;
    /**
     * The chooser callback and the audio request waiting on the activity; each is null when
     * nothing waits, and at most one of each is held.
     */
    private ValueCallback<Uri[]> files;
    private PermissionRequest permission;

    TavernPage(Activity activity, ViewGroup content, View workbench, String link, String token, String sessionHash,
               Runnable visibilityChanged) {
        this.activity = activity;
        this.content = content;
        this.workbench = workbench;
        this.link = link;
        this.sessionHash = sessionHash;
        this.visibilityChanged = visibilityChanged;
        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(0xF6, 0xF1, 0xE4));
        page.setVisibility(View.GONE);
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(button("工作台", this::hide));
        // Does nothing until setNavigation supplies a loader, which receives this page.
        bar.addView(button("导航", () -> {
            if (load != null) load.accept(this);
        }));
        navigation = new LinearLayout(activity);
        navigation.setOrientation(LinearLayout.VERTICAL);
        navigation.setVisibility(View.GONE);
        view = new WebView(activity);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.setWebViewClient(new WebViewClient());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open is answered with null before it is replaced, so no
                // earlier callback is left unanswered.
                if (files != null) files.onReceiveValue(null);
                files = callback;
                try {
                    activity.startActivityForResult(params.createIntent(), FILE_REQUEST);
                    // True tells the WebView that the callback will be answered later, through
                    // fileResult.
                    return true;
                } catch (Exception error) {
                    // If the chooser intent cannot start, the callback is dropped and false hands
                    // it back to the WebView unanswered.
                    files = null;
                    return false;
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only audio capture is backed by a permission that the app declares.
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.deny();
                } else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Only audio is granted even when more was asked for, so a request for audio
                    // and video gets audio alone.
                    request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    // A request still waiting on the system dialog is denied, so only the newest
                    // one is kept for permissionResult.
                    if (permission != null) permission.deny();
                    permission = request;
                    activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
                }
            }
        });
        page.addView(bar);
        page.addView(navigation);
        // Height 0 with weight 1 lets the WebView fill whatever space the bar and the navigation
        // list leave.
        page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The runtime serves its page only to requests that carry the session's local token.
        CookieManager.getInstance().setCookie(link, "luoci_local=" + token + "; HttpOnly; SameSite=Strict");
        // The cookie is set before this load, so the very first request carries it.
        view.loadUrl(link + "/");
    }

    private TextView button(String label, Runnable action) {
        TextView button = new TextView(activity);
        button.setText(label);
        button.setPadding(32, 24, 32, 24);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    boolean matches(String sessionHash, String link) {
        return this.sessionHash.equals(sessionHash) && this.link.equals(link);
    }

    void setNavigation(Consumer<TavernPage> load, Consumer<String> navigate) {
        this.load = load;
        this.navigate = navigate;
    }

    /**
     * Lists the workbench and the given items in the page's colours for the theme.
     */
    void showNavigation(JSONObject value) {
        // Any theme other than "dark", including a missing one, gives the light colours.
        boolean dark = "dark".equals(value.optString("theme"));
        navigation.removeAllViews();
        navigation.setBackgroundColor(dark ? Color.rgb(0x1B, 0x1A, 0x1F) : Color.rgb(0xF6, 0xF1, 0xE4));
        // The first entry has a null href, so choosing it only hides the page.
        navigation.addView(item("工作台", null, dark));
        JSONArray items = value.optJSONArray("items");
        // A missing items array leaves just the first entry; elements that are not objects are
        // skipped, and an item without href passes an empty string to navigate.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject entry = items.optJSONObject(i);
            if (entry != null) navigation.addView(item(entry.optString("label"), entry.optString("href"), dark));
        }
        navigation.setVisibility(View.VISIBLE);
    }

    private TextView item(String label, String href, boolean dark) {
        TextView item = button(label, () -> {
            // Hides first, so the workbench is showing before the navigate callback runs.
            hide();
            if (href != null && navigate != null) navigate.accept(href);
        });
        item.setTextColor(dark ? Color.rgb(0xED, 0xE6, 0xD6) : Color.rgb(0x2B, 0x26, 0x22));
        return item;
    }

    void show() {
        page.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the workbench laid out under the layer; hide makes it VISIBLE again.
        workbench.setVisibility(View.INVISIBLE);
        visibilityChanged.run();
    }

    private void hide() {
        navigation.setVisibility(View.GONE);
        page.setVisibility(View.GONE);
        workbench.setVisibility(View.VISIBLE);
        visibilityChanged.run();
    }

    boolean isVisible() {
        // After destroy the layer is detached from content, so this reports false even though the
        // layer's visibility was never reset.
        return page.getVisibility() == View.VISIBLE && page.getParent() != null;
    }

    void back() {
        // Steps back through the WebView's history and hides the layer only once there is nothing
        // left to go back to.
        if (view.canGoBack()) view.goBack();
        else hide();
    }

    void keepAlive() {
        view.onResume();
        // resumeTimers acts on every WebView in the process, not only this one.
        view.resumeTimers();
    }

    /**
     * done gets false while the page reports unsaved data, else the page goes and done gets true.
     */
    void close(Consumer<Boolean> done) {
        // Optional chaining makes the expression false when the page defines no such hook; any
        // result other than the string "true" lets the page be destroyed.
        view.evaluateJavascript("Boolean(window.LuociTavern?.hasUnsavedData?.())", result -> {
            if ("true".equals(result)) {
                done.accept(false);
                return;
            }
            destroy();
            done.accept(true);
        });
    }

    boolean fileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_REQUEST) return false;
        ValueCallback<Uri[]> callback = files;
        files = null;
        // The field is cleared before the callback runs; parseResult gives null for a cancelled
        // chooser, which the WebView takes as no files.
        if (callback != null) callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        return true;
    }

    boolean permissionResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST) return false;
        PermissionRequest request = permission;
        permission = null;
        if (request != null) {
            // An empty grantResults counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else request.deny();
        }
        return true;
    }

    void destroy() {
        // Pending callbacks are answered before the WebView is destroyed, so the page is not left
        // waiting on them.
        if (files != null) files.onReceiveValue(null);
        files = null;
        if (permission != null) permission.deny();
        permission = null;
        content.removeView(page);
        view.destroy();
        // The workbench is made visible again in case the layer was showing when it was torn down.
        workbench.setVisibility(View.VISIBLE);
        visibilityChanged.run();
    }
}
