/*
 * Receives upload data from the web page over a WebView message channel and feeds it into either a
 * BinaryFiles or a PixelPngFiles writer, chosen by which one already holds the transfer id. Text
 * messages carry JSON control operations (begin, beginPixels, commit, cancel), and array-buffer
 * messages carry sequenced chunks. Every message is handled in arrival order on one background
 * thread and answered with a JSON reply holding ok, id and seq, posted back on the UI thread. Page
 * navigation and plugin destruction close both writers on that same thread, so closing is ordered
 * after any writes already queued.
 */
package cn.quametix.linghui;

import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "LuociBinary")
public class LuociBinaryPlugin extends Plugin {
	/**
	 * Stays null when load returns early because a WebView feature is missing; no listener is
	 * registered in that case.
	 */
	private BinaryFiles files;
	private PixelPngFiles pixels;
	/**
	 * A single thread serializes every begin, append, commit, cancel and close, so the writers are
	 * never touched concurrently.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();

	@Override
	public void load() {
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
				|| !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)) return;
		files = new BinaryFiles(getContext().getFilesDir(), getContext().getCacheDir());
		pixels = new PixelPngFiles(getContext().getCacheDir());
		getBridge().addWebViewListener(
			new WebViewListener() {
				@Override
				public void onPageStarted(WebView view) {
					// Checked because execute on a shut-down executor throws
					// RejectedExecutionException.
					if (!writer.isShutdown()) writer.execute(() -> {
						files.close();
						pixels.close();
					});
				}
			});
		// The same origin string is both the listener's allowlist and the exact per-message check
		// below.
		String origin = getBridge().getScheme() + "://" + getBridge().getHost();
		WebViewCompat.addWebMessageListener(
			getBridge().getWebView(),
			"LuociBinary",
			Collections.singleton(origin),
			(view, message, sourceOrigin, isMainFrame, replyProxy) -> {
				// Subframe and foreign-origin messages are dropped with no reply at all.
				if (!isMainFrame || !origin.equals(sourceOrigin.toString())) return;
				int type = message.getType();
				// Exactly one of bytes and text is non-null, which selects the binary or JSON
				// branch.
				byte[] bytes = type == WebMessageCompat.TYPE_ARRAY_BUFFER ? message.getArrayBuffer() : null;
				String text = bytes == null ? message.getData() : null;
				writer.execute(() -> {
					JSONObject reply = new JSONObject();
					String id = "";
					int seq = -1;
					try {
						if (bytes != null) {
							// Binary frame: 32-byte ASCII id, 4-byte big-endian sequence, then payload.
							if (bytes.length < 37 || bytes.length > 1024 * 1024 + 36) throw new Exception();
							id = new String(bytes, 0, 32, StandardCharsets.US_ASCII);
							seq = ByteBuffer.wrap(bytes, 32, 4).getInt();
							if (pixels.contains(id)) pixels.append(id, seq, bytes);
							else files.append(id, seq, bytes);
						} else {
							if (text == null || text.length() > 1024) throw new Exception();
							JSONObject json = new JSONObject(text);
							id = json.getString("id");
							seq = json.getInt("seq");
							switch (json.getString("op")) {
								case "begin":
									// A begin must start at sequence 0 and may not reuse an id
									// already open as a pixel transfer.
									if (seq != 0 || pixels.contains(id)) throw new Exception();
									files.begin(id, json.getString("directory"), json.getString("path"), json.getLong("size"));
									break;
								case "commit":
									reply.put("uri", pixels.contains(id) ? pixels.commit(id, seq) : files.commit(id, seq));
									break;
								case "beginPixels":
									if (seq != 0 || files.contains(id)) throw new Exception();
									pixels.begin(
										id,
										json.getString("path"),
										json.getInt("width"),
										json.getInt("height"),
										json.getLong("size")
									);
									break;
								case "cancel":
									files.cancel(id);
									pixels.cancel(id);
									break;
								default:
									throw new Exception();
							}
						}
						reply.put("ok", true);
					} catch (Exception | OutOfMemoryError failure) {
						files.cancel(id);
						pixels.cancel(id);
						try {
							reply.put("ok", false);
						} catch (Exception ignored) {}
					}
					// id and seq are echoed even on failure, with seq left at -1 if it was never
					// parsed.
					try {
						reply.put("id", id);
						reply.put("seq", seq);
					} catch (Exception ignored) {}
					final String payload = reply.toString();
					getActivity().runOnUiThread(() -> {
						// A reply is skipped once the activity is going away.
						if (getActivity().isFinishing() || getActivity().isDestroyed()) return;
						try {
							replyProxy.postMessage(payload);
						} catch (RuntimeException ignored) {}
					});
				});
			}
		);
	}

	@Override
	protected void handleOnDestroy() {
		// The close task is queued before shutdown, so it runs after pending writes; the null
		// checks cover a load that returned early.
		writer.execute(() -> {
			if (files != null) files.close();
			if (pixels != null) pixels.close();
		});
		writer.shutdown();
	}
}
