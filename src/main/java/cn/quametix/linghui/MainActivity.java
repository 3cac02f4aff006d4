/*
 * Capacitor host activity. It registers the app's plugins, installs the upload file picker and
 * manages at most one TavernPage shown over the bridge web view. prepareTavern, reuseTavern and
 * closeTavern all work on the single tavern field; a back-press callback is enabled only while
 * that page is visible. An OPEN_TAVERN intent sets pendingTavern, and onResume then polls the web
 * app until it exposes openTavern. Activity and permission results go to the tavern first, and
 * Diagnostics is refreshed on resume and stop.
 */
package cn.quametix.linghui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BridgeActivity {

    /**
     * Intent action asking the activity to open the tavern; onNewIntent turns it into
     * pendingTavern.
     */
    static final String OPEN_TAVERN = "cn.quametix.linghui.OPEN_TAVERN";

    /**
     * Set by onNewIntent and cleared once openTavern has been invoked in the web app.
     */
    private boolean pendingTavern;
    private DiagnosticsPanel diagnosticsPanel;
    private TavernPage tavern;
    private OnBackPressedCallback tavernBack;
    /**
     * First child of the content view, captured after super.onCreate has built the bridge; it is
     * passed to each TavernPage.
     */
    private View workbench;

    /**
     * Returns true when the existing page already matches sessionHash and link. It is shown only
     * when present is set.
     */
    boolean reuseTavern(String sessionHash, String link, boolean present) {
        if (tavern != null && tavern.matches(sessionHash, link)) {
            if (present) tavern.show();
            return true;
        }
        return false;
    }

    void prepareTavern(String link, String token, String sessionHash, boolean present) {
        if (reuseTavern(sessionHash, link, present)) return;
        // Only one page may exist; a caller holding a different page must finish closeTavern first
        // or this throws.
        if (tavern != null) throw new IllegalStateException("Previous page must be closed first");
        ViewGroup content = findViewById(android.R.id.content);
        // The callback passed to TavernPage re-syncs the back callback's enabled state with
        // whether the page is visible.
        tavern = new TavernPage(this, content, workbench, link, token, sessionHash, () -> {
            if (tavernBack != null) tavernBack.setEnabled(tavern != null && tavern.isVisible());
        });
        tavern.setNavigation(this::loadTavernNavigation, this::navigateApp);
        if (present) tavern.show();
    }

    private void loadTavernNavigation(TavernPage page) {
        getBridge()
                .getWebView()
                .evaluateJavascript(
                        "JSON.stringify({theme:document.documentElement.dataset.lhTheme,items:[" +
                                "...document.querySelectorAll('a[data-navigation-link]')" +
                                "].filter(a=>!a.matches('.hidden,[hidden]')&&new URL(a.href).origin===location.origin)" +
                                ".map(a=>({label:a.textContent.trim(),href:new URL(a.href).pathname}))})",
                        result -> {
                            // Drops a late result if the page was replaced or closed meanwhile, or
                            // the activity is gone.
                            if (tavern != page || isDestroyed()) return;
                            try {
                                // evaluateJavascript delivers the value JSON-encoded, so the
                                // tokener first unwraps the outer string literal before its text
                                // is parsed as an object.
                                page.showNavigation(new JSONObject(String.valueOf(new JSONTokener(result).nextValue())));
                            } catch (Exception ignored) {
                                Log.w("LuociTavern", "导航暂未就绪，保留工作台入口");
                            }
                        });
    }

    private void navigateApp(String href) {
        // The href is quoted as a JSON string so it can be embedded in the script as a JavaScript
        // string literal.
        String literal = JSONObject.quote(href);
        getBridge().getWebView().evaluateJavascript(
                "(()=>{const e=new CustomEvent('luoci-page-navigate',{cancelable:true,detail:{url:" +
                        literal + ",replace:false}});if(window.dispatchEvent(e))location.assign(" +
                        literal + ");})()",
                null
        );
    }

    CompletableFuture<Boolean> closeTavern() {
        CompletableFuture<Boolean> outcome = new CompletableFuture<>();
        TavernPage page = tavern;
        if (page == null) {
            outcome.complete(true);
            return outcome;
        }
        // The field is cleared only when the close succeeded and no other page replaced this one
        // meanwhile; the future reports whether it closed.
        page.close(closed -> {
            if (closed && tavern == page) tavern = null;
            outcome.complete(closed);
        });
        return outcome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Appearance is restored and plugins are registered before super.onCreate, because that is
        // where the Capacitor bridge is built.
        LuociAppearancePlugin.restore(this);
        registerPlugin(LuociAppearancePlugin.class);
        registerPlugin(LuociSessionPlugin.class);
        registerPlugin(LuociLibraryPlugin.class);
        registerPlugin(LuociMediaPlugin.class);
        registerPlugin(LuociBinaryPlugin.class);
        registerPlugin(LuociFileTransferPlugin.class);
        registerPlugin(LuociUploadPlugin.class);
        registerPlugin(LuociNotificationsPlugin.class);
        registerPlugin(LuociTavernPlugin.class);
        registerPlugin(LuociDiagnosticsPlugin.class);
        Diagnostics.get(this);
        WebView.setWebContentsDebuggingEnabled(false);
        super.onCreate(savedInstanceState);
        diagnosticsPanel = new DiagnosticsPanel(this, getBridge()::getServerBasePath);
        workbench = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Starts disabled, so back presses reach the web app until the tavern callback enables it.
        tavernBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (tavern != null) tavern.back();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, tavernBack);
        LuociUploadPlugin upload = (LuociUploadPlugin) getBridge()
                .getPlugin("LuociUpload")
                .getInstance();
        // Called after super.onCreate because it replaces the bridge web view's chrome client.
        upload.installPicker();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (OPEN_TAVERN.equals(intent.getAction())) {
            pendingTavern = true;
            // Clearing the action stops the same intent object from carrying the request again.
            intent.setAction(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Diagnostics.get(this).check();
        diagnosticsPanel.listen();
        if (tavern != null) tavern.keepAlive();
        // A pending request is retried on every resume until openRequestedTavern clears it.
        if (pendingTavern) openRequestedTavern(0);
    }

    // Polls until the web app exposes openTavern, giving up after 150 attempts
    private void openRequestedTavern(int attempts) {
        // With the 100 ms retry delay, 150 attempts give the web app about 15 seconds to expose
        // openTavern.
        if (!pendingTavern || isFinishing() || isDestroyed() || attempts >= 150) return;
        getBridge().getWebView().evaluateJavascript(
                "Boolean(window.LuociApp?.openTavern)",
                result -> {
                    // The boolean arrives as the JSON text "true".
                    if ("true".equals(result)) {
                        pendingTavern = false;
                        getBridge().getWebView().evaluateJavascript(
                                "window.LuociApp.openTavern()" +
                                        ".catch(e=>window.LuociApp.alert(e.message||'酒馆暂未打开，请重试'))",
                                null
                        );
                    } else {
                        getBridge().getWebView().postDelayed(
                                () -> openRequestedTavern(attempts + 1),
                                100
                        );
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the tavern recognises stop here; all others go to the bridge.
        if (tavern != null && tavern.fileResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        if (tavern != null && tavern.permissionResult(requestCode, grantResults)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        diagnosticsPanel.close();
        super.onPause();
    }

    @Override
    public void onStop() {
        Diagnostics.get(this).computer(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (tavern != null) {
            tavern.destroy();
            tavern = null;
        }
        super.onDestroy();
    }
}
