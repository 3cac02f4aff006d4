/*
 * Runs HTTP requests for the web page through OkHttp, optionally streaming a staged cache file as
 * the body, and saves response bodies to cache files whose names are returned to the page. Each
 * request is keyed by a caller-chosen id: active holds in-flight calls and completed maps ids to
 * stored response sizes, guarded by lock together with the byte total and the destroyed flag.
 * request validates and registers, start runs the call asynchronously, finish removes it, and
 * cancel or release frees stored files. Page navigation and destruction cancel every call and
 * delete every stored response.
 */
package cn.quametix.linghui;

import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONException;

@CapacitorPlugin(name = "LuociFileTransfer")
public class LuociFileTransferPlugin extends Plugin {
	/**
	 * Counts in-flight and stored responses together.
	 */
	private static final int MAX_REQUESTS = 64;
	private static final long UPLOAD_LIMIT = FileTransferPolicy.MAX_UPLOAD_BYTES;
	private static final long MAX_COMPLETED_BYTES = FileTransferPolicy.MAX_STORED_BYTES;
	/**
	 * Static so the orphan sweep runs once per process even if the plugin is loaded again.
	 */
	private static final AtomicBoolean ORPHANS_SCANNED = new AtomicBoolean();
	private final Object lock = new Object();
	private final Map<String, Call> active = new HashMap<>();
	private final Map<String, Long> completed = new HashMap<>();
	private final OkHttpClient client;
	private File cache;
	private long completedBytes;
	private boolean destroyed;

	public LuociFileTransferPlugin() {
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.setMaxRequests(4);
		dispatcher.setMaxRequestsPerHost(4);
		// No cookies, redirects or retries, so a 3xx reaches the page as a plain status.
		client = new OkHttpClient.Builder()
			.dispatcher(dispatcher)
			.cookieJar(CookieJar.NO_COOKIES)
			.connectTimeout(15L, TimeUnit.SECONDS)
			.readTimeout(60L, TimeUnit.SECONDS)
			.writeTimeout(60L, TimeUnit.SECONDS)
			.callTimeout(5L, TimeUnit.MINUTES)
			.followRedirects(false)
			.followSslRedirects(false)
			.retryOnConnectionFailure(false)
			.build();
	}

	@Override
	public void load() {
		cache = getContext().getCacheDir();
		// Response files left behind by an earlier process are removed once.
		if (ORPHANS_SCANNED.compareAndSet(false, true)) {
			File[] orphans = cache.listFiles(
				(directory, name) -> FileTransferPolicy.responseFile(name)
			);
			if (orphans != null) {
				for (File orphan : orphans) if (orphan.isFile()) orphan.delete();
			}
		}
		getBridge().addWebViewListener(
			new WebViewListener() {
				@Override
				public void onPageStarted(WebView view) {
					reset();
				}
			}
		);
	}

	@PluginMethod
	public void request(PluginCall call) {
		String id = call.getString("id", "");
		if (!FileTransferPolicy.validId(id)) {
			call.reject("文件请求无效");
			return;
		}
		try {
			boolean publicMedia = Boolean.TRUE.equals(call.getBoolean("publicMedia", false));
			String method = call.getString("method", "");
			// Headers are filtered first, so the Content-Type used to check the target is one that
			// survived the filter.
			Headers headers = requestHeaders(call.getObject("headers", new JSObject()), publicMedia);
			String contentType = headers.get("Content-Type");
			URI target = FileTransferPolicy.target(
				call.getString("url", ""),
				method,
				publicMedia,
				contentType == null ? "" : contentType
			);
			String uploadPath = call.getString("uploadPath");
			File upload;
			RequestBody body;
			// GET and HEAD must carry no upload; other methods need one, and MediaType.get throws
			// IllegalArgumentException for a malformed type, which rejects the request.
			if (method.equals("GET") || method.equals("HEAD")) {
				if (uploadPath != null) throw new IOException();
				upload = null;
				body = null;
			} else {
				upload = uploadFile(id, uploadPath);
				body = fileBody(upload, MediaType.get(contentType));
			}
			Request request = new Request.Builder()
				.url(target.toASCIIString())
				.headers(headers)
				.method(method, body)
				.build();
			// The call is built before registration but only enqueued after the id is registered.
			Call okCall = client.newCall(request);
			synchronized (lock) {
				// Duplicate ids are refused while in flight and also while their response is still
				// stored and unreleased.
				if (
					destroyed ||
					active.size() + completed.size() >= MAX_REQUESTS ||
					active.containsKey(id) ||
					completed.containsKey(id)
				) throw new IOException();
				active.put(id, okCall);
			}
			start(id, call, okCall, upload);
		} catch (IOException | IllegalArgumentException | JSONException failure) {
			call.reject("文件请求无效");
		}
	}

	/**
	 * Headers the policy disallows are silently dropped; a non-string value for an allowed header
	 * rejects the whole request.
	 */
	private static Headers requestHeaders(JSObject headers, boolean publicMedia) throws JSONException {
		Headers.Builder builder = new Headers.Builder();
		Iterator<String> iterator = headers.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (!FileTransferPolicy.requestHeader(key, publicMedia)) continue;
			Object value = headers.get(key);
			if (!(value instanceof String)) throw new JSONException("Invalid request header");
			builder.set(key, (String) value);
		}
		return builder.build();
	}

	/**
	 * The path must match this id's expected path exactly, and comparing with the canonical file
	 * rejects any path that resolves elsewhere; the size must be between 1 and UPLOAD_LIMIT.
	 */
	private File uploadFile(String id, String relativePath) throws IOException {
		if (!FileTransferPolicy.uploadPath(id).equals(relativePath)) {
			throw new IOException();
		}
		File root = cache.getCanonicalFile();
		File file = new File(root, relativePath);
		if (!file.equals(file.getCanonicalFile()) || !file.isFile() || file.length() < 1 || file.length() > UPLOAD_LIMIT) {
			throw new IOException();
		}
		return file;
	}

	private static RequestBody fileBody(File file, MediaType type) {
		long size = file.length();
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return type;
			}

			@Override
			public long contentLength() {
				return size;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				try (
					FileInputStream stream = new FileInputStream(file)
				) {
					Thread thread = Thread.currentThread();
					UploadPolicy.copy(
						stream,
						sink.outputStream(),
						size,
						UPLOAD_LIMIT,
						thread::isInterrupted
					);
				}
			}

			@Override
			public boolean isOneShot() {
				return true;
			}
		};
	}

	private void start(String id, PluginCall pluginCall, Call okCall, File upload) {
		okCall.enqueue(
			new Callback() {
				@Override
				public void onFailure(Call call, IOException failure) {
					finish(id, call, upload);
					pluginCall.reject("文件暂时无法传输");
				}

				@Override
				public void onResponse(Call call, Response response) {
					// Declared outside the try so finally deletes a buffer that was never renamed;
					// after a rename the old path is gone and the delete does nothing.
					File buffer = null;
					try (
						Response closeable = response
					) {
						JSObject result = new JSObject();
						String method = response.request().method();
						result.put("status", response.code());
						result.put("headers", responseHeaders(response, method));
						ResponseBody body = response.body();
						if (body != null && FileTransferPolicy.readsBody(method, response.code())) {
							buffer = bufferResponse(
								id,
								call,
								body,
								FileTransferPolicy.responseLimit(
									response.code(),
									response.header("Content-Type", ""),
									response.request().url().toString()
								)
							);
						}
						synchronized (lock) {
							// A response is dropped if its call was cancelled or its id was
							// cleared by reset while the body downloaded.
							if (call.isCanceled() || active.get(id) != call) throw new IOException();
							// An empty or unread body resolves without a path.
							if (buffer != null && buffer.length() > 0) {
								long size = buffer.length();
								File complete = responseFile(id);
								// Refused if it would push the stored total past
								// MAX_COMPLETED_BYTES, if the target name already exists, or if
								// the rename fails.
								if (
									completedBytes + size > MAX_COMPLETED_BYTES ||
									complete.exists() ||
									!buffer.renameTo(complete)
								) throw new IOException();
								result.put("path", complete.getName());
								completed.put(id, size);
								completedBytes += size;
							}
							if (upload != null) upload.delete();
							active.remove(id, call);
							pluginCall.resolve(result);
						}
					} catch (IOException | IllegalArgumentException failure) {
						pluginCall.reject("文件暂时无法传输");
					} finally {
						if (buffer != null) buffer.delete();
						finish(id, call, upload);
					}
				}
			}
		);
	}

	private static JSObject responseHeaders(Response response, String method) {
		JSObject headers = new JSObject();
		for (String header : response.headers().names()) {
			// Names are lowercased, and response.header returns only the last value for a repeated
			// header.
			String name = header.toLowerCase(Locale.ROOT);
			if (!FileTransferPolicy.responseHeader(name, response.code(), method)) continue;
			headers.put(name, response.header(header));
		}
		return headers;
	}

	private File bufferResponse(String id, Call call, ResponseBody body, long limit) throws IOException {
		// contentLength is -1 when unknown; a declared length over the limit fails before any file
		// is created.
		long remote = body.contentLength();
		if (remote > limit) {
			throw new IOException();
		}
		File file = File.createTempFile(".luoci-transfer-" + id + "-", ".part", cache);
		try (
			InputStream stream = body.byteStream();
			FileOutputStream output = new FileOutputStream(file)
		) {
			byte[] data = new byte[65536];
			long received = 0;
			int read;
			while ((read = stream.read(data)) != -1) {
				received += read;
				// The limit is checked on the running total before writing, e.g. with a limit of
				// 100000 a second 65536-byte read brings it to 131072 and fails unwritten.
				if (received > limit || call.isCanceled()) throw new IOException();
				output.write(data, 0, read);
			}
			// When a length was declared the received count must match it exactly, so truncated
			// bodies fail.
			if (call.isCanceled() || (remote >= 0 && received != remote)) throw new IOException();
			return file;
		} catch (IOException failure) {
			file.delete();
			throw failure;
		}
	}

	private void finish(String id, Call call, File upload) {
		if (upload != null) upload.delete();
		synchronized (lock) {
			// Two-argument remove only drops the entry if it still maps to this call, leaving a
			// newer request under the same id untouched.
			active.remove(id, call);
		}
	}

	@PluginMethod
	public void cancel(PluginCall call) {
		discard(call);
	}

	@PluginMethod
	public void release(PluginCall call) {
		discard(call);
	}

	private File responseFile(String id) {
		return new File(cache, FileTransferPolicy.downloadPath(id));
	}

	/**
	 * Shared by cancel and release; it always resolves, even for an unknown id. A cancelled call
	 * stays in active until its callback runs finish.
	 */
	private void discard(PluginCall call) {
		String id = call.getString("id", "");
		synchronized (lock) {
			Call current = active.get(id);
			if (current != null) current.cancel();
			Long released = completed.remove(id);
			if (released != null) {
				completedBytes -= released;
				responseFile(id).delete();
			}
		}
		call.resolve();
	}

	private void reset() {
		synchronized (lock) {
			for (Call call : active.values()) call.cancel();
			active.clear();
			// active is cleared here, so late callbacks fail the identity check in onResponse and
			// store nothing.
			for (String id : completed.keySet()) responseFile(id).delete();
			completed.clear();
			completedBytes = 0;
		}
	}

	@Override
	protected void handleOnDestroy() {
		synchronized (lock) {
			// Set before reset so any request arriving afterwards is refused.
			destroyed = true;
		}
		reset();
		client.connectionPool().evictAll();
		client.dispatcher().executorService().shutdown();
	}
}
