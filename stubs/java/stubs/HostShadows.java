/*
 * Stand-ins for what Robolectric lacks of Android's WebView: every evaluateJavascript is kept with
 * its callback for the host to answer; a chooser's result is read as Chromium reads it; web message listeners (WEB_MESSAGE_LISTENER and
 * WEB_MESSAGE_ARRAY_BUFFER) are kept by name; ServiceWorkerController has an instance.
 * Named in src/test/resources/robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class HostShadows {
    private HostShadows() {}

    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            Host.evaluated(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            Host.print("load", url);
        }
    }

    @Implements(className = "androidx.webkit.WebViewFeature")
    public static class HostWebViewFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                    || WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER.equals(feature);
        }
    }

    @Implements(className = "androidx.webkit.WebViewCompat")
    public static class HostWebViewCompat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener listener) {
            Host.listeners.put(name, listener);
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class HostFileChooserParams {
        /** The picked uris of a chooser's result: its clip data, else its data; null if cancelled. */
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

}
