/*
 * Stand-ins for what Robolectric lacks of Android's WebView: every evaluateJavascript is kept with
 * its callback for the host to answer; web message listeners (WEB_MESSAGE_LISTENER and
 * WEB_MESSAGE_ARRAY_BUFFER) are kept by name; ServiceWorkerController has an instance.
 * Named in src/test/resources/robolectric.properties.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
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
