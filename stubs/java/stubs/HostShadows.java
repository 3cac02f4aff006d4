/*
 * Stand-ins for what Robolectric lacks of Android's WebView and media parser: every evaluateJavascript
 * is kept with its callback for the host to answer; a chooser's result is read as Chromium reads it;
 * web message listeners (WEB_MESSAGE_LISTENER and WEB_MESSAGE_ARRAY_BUFFER) are kept by name;
 * ServiceWorkerController has an instance; MediaMetadataRetriever reads a file's type and video size
 * with metadata-extractor.
 * Named in src/test/resources/robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.file.FileTypeDirectory;
import com.drew.metadata.mov.media.QuickTimeVideoDirectory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import java.io.File;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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

    /**
     * What metadata-extractor finds in the file becomes Robolectric's metadata for its path: the
     * detected MIME type, and the width and height of an MP4 or QuickTime video track. What it does
     * not find, or a file that it cannot read, leaves those keys empty.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            String mime = null, width = null, height = null;
            try {
                Metadata found = ImageMetadataReader.readMetadata(new File(path));
                Directory type = found.getFirstDirectoryOfType(FileTypeDirectory.class);
                if (type != null) mime = type.getString(FileTypeDirectory.TAG_DETECTED_FILE_MIME_TYPE);
                Directory video = found.getFirstDirectoryOfType(Mp4VideoDirectory.class);
                if (video != null) {
                    width = video.getString(Mp4VideoDirectory.TAG_WIDTH);
                    height = video.getString(Mp4VideoDirectory.TAG_HEIGHT);
                }
                video = found.getFirstDirectoryOfType(QuickTimeVideoDirectory.class);
                if (video != null) {
                    width = video.getString(QuickTimeVideoDirectory.TAG_WIDTH);
                    height = video.getString(QuickTimeVideoDirectory.TAG_HEIGHT);
                }
            } catch (Exception unreadable) {
                // No metadata, as Android's parser finds none in a file that it cannot read.
            }
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
            super.setDataSource(path);
        }
    }
}
