/*
 * Saves a media file from the app's cache or files directory to the device gallery. saveMedia
 * first checks the URI through GalleryFiles.source, asks for write-storage permission below
 * Android 10, then hands the save to a background thread that calls GalleryPublishing.save. Its
 * callback ends in success or saveFailed, and both clear the saving flag so the next request can
 * start.
 */
package cn.quametix.linghui;

import android.Manifest;
import android.os.Build;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "LuociMedia",
    permissions = @Permission(alias = "galleryWrite", strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE})
)
public class LuociMediaPlugin extends Plugin {
    private final ExecutorService saver = Executors.newSingleThreadExecutor();
    // Set from the moment a request is accepted until success or saveFailed clears it;
    // compareAndSet makes check and set one atomic step.
    private final AtomicBoolean saving = new AtomicBoolean(false);

    @PluginMethod
    public void saveMedia(PluginCall call) {
        try {
            // Resolved here only to reject a bad URI at once; save resolves it again on the
            // worker.
            GalleryFiles.source(getContext().getCacheDir(), getContext().getFilesDir(), call.getString("uri", ""));
        } catch (Exception unavailable) {
            call.reject("媒体文件无效", "INVALID_IMAGE");
            return;
        }
        // Only below API 29 is the legacy write permission needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState("galleryWrite") != PermissionState.GRANTED) {
            requestPermissionForAlias("galleryWrite", call, "galleryPermission");
            return;
        }
        if (!saving.compareAndSet(false, true)) {
            call.reject("正在保存文件", "SAVE_BUSY");
            return;
        }
        saver.execute(() -> save(call));
    }

    @PermissionCallback
    private void galleryPermission(PluginCall call) {
        if (getPermissionState("galleryWrite") != PermissionState.GRANTED) {
            call.reject("需要存储权限才能保存文件", "PERMISSION_DENIED");
            return;
        }
        // Re-entering saveMedia after the grant repeats the URI and busy checks.
        saveMedia(call);
    }

    @Override
    protected void handleOnDestroy() {
        saver.shutdown();
    }

    private void success(PluginCall call) {
        saving.set(false);
        // The Toast is posted to the UI thread because this may run on another thread.
        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "已保存到相册", Toast.LENGTH_SHORT).show());
        JSObject result = new JSObject();
        result.put("saved", true);
        call.resolve(result);
    }

    private void save(PluginCall call) {
        try {
            File source = GalleryFiles.source(getContext().getCacheDir(), getContext().getFilesDir(), call.getString("uri", ""));
            // "kind" defaults to "auto", and the callback's boolean chooses between resolving and
            // rejecting.
            GalleryPublishing.save(getContext(), source, call.getString("kind", "auto"), saved -> {
                if (saved) {
                    success(call);
                } else {
                    saveFailed(call, "暂时无法保存到相册");
                }
            });
        } catch (Exception unavailable) {
            saveFailed(call, "暂时无法保存到相册，请稍后重试");
        }
    }

    private void saveFailed(PluginCall call, String message) {
        saving.set(false);
        call.reject(message, "SAVE_FAILED");
    }
}
