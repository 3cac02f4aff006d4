/*
 * Lets JavaScript read and write JSON files in a local library folder on the device. On Android
 * 11+ with no folder chosen, it uses a fixed folder under public Documents through LibraryFiles,
 * which needs all-files access. Otherwise it uses a Storage Access Framework tree the user picks,
 * whose URI is kept in shared preferences. choose, chosen and connectFixed set up access, status
 * reports what state() builds, and read and write map a checked name to a file and move bytes
 * capped at 32 MiB. The connect steps, read, write and disconnect all run on one single-thread
 * executor, so they execute one at a time in submission order, and the "tree", "document" and
 * "fixed" preference keys are state they share.
 */
package cn.quametix.linghui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "LuociLibrary")
public class LuociLibraryPlugin extends Plugin {
    /**
     * The TREE key holds the picked tree URI as a string, and selected() returns "" when it is
     * absent, which is what fixedMode tests.
     */
    private static final String PREFS = "luoci-local-library", TREE = "tree";
    /**
     * The same read plus write bits are used to take persisted grants and to release them.
     */
    private static final int FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, the limit for both read and write.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Being single-threaded, it keeps a write and a later read of the same file in order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private String selected() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TREE, "");
    }

    /**
     * Matches the exact URI string and needs both read and write, so a read-only persisted grant
     * counts as not granted.
     */
    private boolean granted(String tree) {
        for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions())
            if (permission.getUri().toString().equals(tree) && permission.isReadPermission() && permission.isWritePermission()) return true;
        return false;
    }

    /**
     * True only on API 30+ while the app holds all-files access, which can be revoked in Settings
     * at any time.
     */
    protected boolean fixedGranted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }

    protected File fixedBase() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    // Without a chosen folder tree, Android 11+ uses the fixed folder under Documents.
    private boolean fixedMode() {
        // Once a tree is stored, tree mode is used even on Android 11+, and below API 30 tree mode
        // is always used.
        return selected().isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * In fixed mode "configured" also stays true through the remembered "fixed" flag after access
     * is revoked, so JavaScript can tell lost access (configured true, enabled false) from never
     * set up; in tree mode it means a tree is stored and "enabled" means its grant still persists.
     */
    private JSObject state() {
        boolean fixed = fixedMode();
        return new JSObject()
            .put("configured", fixed ? fixedGranted() || getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("fixed", false) : !selected().isEmpty())
            .put("enabled", fixed ? fixedGranted() : granted(selected()))
            .put("mode", fixed ? "fixed" : "tree")
            .put("namespaces", new JSArray().put("roleplay").put("accounts"))
            .put("path", fixed ? "Documents/" + LibraryFiles.DIRECTORY_NAME : "");
    }

    @PluginMethod
    public void status(PluginCall call) {
        // If access was already granted outside choose, the "fixed" flag is recorded here, and a
        // failed commit rejects rather than report a state that would not survive a restart.
        if (fixedMode() && fixedGranted() && !getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("fixed", false)
            && !getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("fixed", true).commit()) {
            call.reject("资料库状态无法保存，请重新打开 App");
            return;
        }
        call.resolve(state());
    }

    private void connectFixed(PluginCall call) {
        worker.execute(() -> {
            try {
                // Coming back from Settings without access is reported as a cancel, not an error.
                if (!fixedGranted()) {
                    call.resolve(new JSObject().put("cancelled", true));
                    return;
                }
                LibraryFiles library = new LibraryFiles(fixedBase());
                // exists() is read before prepare() so "reused" says whether the library was there
                // before this call.
                boolean reused = library.exists();
                library.prepare();
                // commit() is synchronous and its false result is turned into an exception so the
                // caller gets the same rejection.
                if (!getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("fixed", true).commit()) throw new IOException();
                call.resolve(state().put("reused", reused));
            } catch (Exception error) {
                call.reject("固定资料目录无法使用，请检查存储空间及目录是否可读写");
            }
        });
    }

    @ActivityCallback
    private void storageGranted(PluginCall call, ActivityResult result) {
        // Runs whatever the Settings screen returned, and connectFixed checks access again itself.
        if (call != null) connectFixed(call);
    }

    @PluginMethod
    public void choose(PluginCall call) {
        if (fixedMode()) {
            if (fixedGranted()) {
                connectFixed(call);
                return;
            }
            // First tries the per-app settings page; if no activity handles it, it falls back to
            // the general all-files list.
            Intent permission = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            try {
                startActivityForResult(call, permission, "storageGranted");
            } catch (ActivityNotFoundException error) {
                try {
                    startActivityForResult(call, new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), "storageGranted");
                } catch (Exception fallback) {
                    call.reject("系统无法打开文件管理授权，请在系统设置中为洛辞开启管理所有文件权限");
                }
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for a persistable prefix grant so the chosen folder and everything under it stay
        // reachable after restarts.
        intent.addFlags(FLAGS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(call, intent, "chosen");
    }

    @ActivityCallback
    private void chosen(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Backing out of the picker or getting no URI resolves as cancelled rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        Uri tree = result.getData().getData();
        worker.execute(() -> {
            try {
                // Only the read/write bits the picker actually granted are taken, and granted()
                // then confirms both were persisted.
                getContext().getContentResolver().takePersistableUriPermission(tree, result.getData().getFlags() & FLAGS);
                if (!granted(tree.toString())) throw new IOException();
                // directory() creates the library and roleplay folders if needed, so a tree that
                // cannot be written fails here.
                Uri target = directory(tree);
                // The identity is authority plus document ID of the roleplay folder, so picking
                // the library folder itself or its parent gives the same value.
                String previous = selected(), document = target.getAuthority() + ":" + DocumentsContract.getDocumentId(target);
                // Switching to another tree is allowed only if it leads to the same roleplay
                // folder; if no identity was stored, it is computed from the previous tree while
                // its grant remains, and otherwise the empty value never matches.
                if (!previous.isEmpty() && !previous.equals(tree.toString())) {
                    String stored = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("document", "");
                    if (stored.isEmpty() && granted(previous)) {
                        Uri old = directory(Uri.parse(previous));
                        stored = old.getAuthority() + ":" + DocumentsContract.getDocumentId(old);
                    }
                    if (!document.equals(stored)) throw new IllegalStateException("已有资料库，请选择原文件夹重新授权");
                }
                // The new tree is saved before the old grant is released, so a failed commit
                // leaves the previous setup working.
                if (!getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TREE, tree.toString()).putString("document", document).commit()) throw new IOException();
                if (!previous.isEmpty() && !previous.equals(tree.toString())) release(previous);
                call.resolve(new JSObject().put("enabled", true));
            } catch (Exception error) {
                // The new grant is dropped unless it is the stored tree, so re-picking the current
                // folder keeps its grant.
                if (!tree.toString().equals(selected())) release(tree.toString());
                // Only IllegalStateException messages reach JavaScript, and every other failure
                // gets the generic text.
                call.reject(error instanceof IllegalStateException ? error.getMessage() : "文件夹无法使用，请选择可读写的本机文件夹");
            }
        });
    }

    /**
     * Errors are ignored, for example when the grant is already gone.
     */
    private void release(String tree) {
        try {
            getContext().getContentResolver().releasePersistableUriPermission(Uri.parse(tree), FLAGS);
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        worker.execute(() -> {
            String tree = selected();
            // Preferences are cleared before the grant is released, so a failed commit leaves both
            // in place; the "fixed" flag is not touched.
            if (!getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(TREE).remove("document").commit()) {
                call.reject("暂时无法断开连接，请重试");
                return;
            }
            release(tree);
            call.resolve();
        });
    }

    /**
     * Rejects anything but 64 lowercase hex, a dash, 64 hex, ".0" or ".1" and ".json", 136
     * characters in all, so slashes or ".." cannot appear.
     */
    static boolean safeName(String name) {
        return name != null && name.matches("[a-f0-9]{64}-[a-f0-9]{64}\\.[01]\\.json");
    }

    /**
     * API 26+ uses the Bundle-argument overload and older versions use the selection/sort one,
     * both with no filter.
     */
    private Cursor query(Uri uri, String[] columns) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? getContext().getContentResolver().query(uri, columns, null, null)
            : getContext().getContentResolver().query(uri, columns, null, null, null);
    }

    /**
     * Lists the children and returns the first whose display name matches; if its type differs
     * from the one requested it throws instead of creating a duplicate, and with create false a
     * missing child gives null.
     */
    private Uri child(Uri tree, String name, boolean directory, boolean create) throws Exception {
        String parent = DocumentsContract.getDocumentId(tree);
        try (Cursor cursor = query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent), new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE})) {
            if (cursor == null) throw new IOException();
            while (cursor.moveToNext()) {
                if (!name.equals(cursor.getString(1))) continue;
                if (directory != DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) throw new IOException();
                return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
            }
        }
        if (!create) return null;
        // New files get the application/json type and new folders the directory type.
        Uri created = DocumentsContract.createDocument(getContext().getContentResolver(), tree, directory ? DocumentsContract.Document.MIME_TYPE_DIR : "application/json", name);
        if (created == null) throw new IOException();
        return created;
    }

    /**
     * These are the only namespaces accepted, the same two listed in state().
     */
    static boolean safeNamespace(String value) {
        return "roleplay".equals(value) || "accounts".equals(value);
    }

    /**
     * The roleplay folder is what chosen uses to identify a library.
     */
    private Uri directory(Uri tree) throws Exception {
        return directory(tree, "roleplay");
    }

    private Uri directory(Uri tree, String namespace) throws Exception {
        if (!safeNamespace(namespace)) throw new IOException();
        // If the picked folder is itself named DIRECTORY_NAME it is used as the library root;
        // otherwise that folder is found or created inside it.
        Uri source = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        boolean library;
        try (Cursor cursor = query(source, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME})) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException();
            library = LibraryFiles.DIRECTORY_NAME.equals(cursor.getString(0));
        }
        Uri root = library ? source : child(source, LibraryFiles.DIRECTORY_NAME, true, true);
        // The namespace folder is created even for reads, since create is always true here.
        return child(root, namespace, true, true);
    }

    // The first 64 hex characters name the owner folder, the rest after the dash is the file name.
    private Uri file(String name, boolean create, String namespace) throws Exception {
        if (!safeNamespace(namespace)) throw new IOException();
        if (!safeName(name)) throw new IOException();
        String tree = selected();
        if (!granted(tree)) throw new IOException();
        // For "<64 hex A>-<64 hex B>.0.json" the owner folder is A and substring(65) skips the
        // dash to give "B.0.json". With create false a missing owner folder returns null.
        Uri owner = child(directory(Uri.parse(tree), namespace), name.substring(0, 64), true, create);
        if (owner == null) return null;
        return child(owner, name.substring(65), false, create);
    }

    @PluginMethod
    public void read(PluginCall call) {
        // Parameters are read on the calling thread, and a missing name fails safeName in tree
        // mode.
        String name = call.getString("name");
        String namespace = call.getString("namespace", "roleplay");
        worker.execute(() -> {
            try {
                if (fixedMode()) {
                    if (!fixedGranted()) throw new IOException();
                    call.resolve(new JSObject().put("data", new LibraryFiles(fixedBase()).read(name, namespace)));
                    return;
                }
                Uri uri = file(name, false, namespace);
                // A file that does not exist yet resolves with data null instead of rejecting.
                if (uri == null) {
                    call.resolve(new JSObject().put("data", null));
                    return;
                }
                try (InputStream input = getContext().getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        // Checked before each write, so exactly 33,554,432 bytes pass and one byte
                        // more rejects.
                        if (output.size() + read > MAX_BYTES) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    call.resolve(new JSObject().put("data", output.toString(StandardCharsets.UTF_8.name())));
                }
            } catch (Exception error) {
                call.reject("本地资料文件夹读取失败，请重新授权或检查存储空间");
            }
        });
    }

    @PluginMethod
    public void write(PluginCall call) {
        String name = call.getString("name");
        // A missing data field writes an empty file.
        String data = call.getString("data", "");
        String namespace = call.getString("namespace", "roleplay");
        worker.execute(() -> {
            try {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                // The limit counts UTF-8 bytes, not characters; a Chinese character takes three
                // bytes.
                if (bytes.length > MAX_BYTES) throw new IOException();
                if (fixedMode()) {
                    if (!fixedGranted()) throw new IOException();
                    new LibraryFiles(fixedBase()).write(name, bytes, namespace);
                    call.resolve();
                    return;
                }
                Uri uri = file(name, true, namespace);
                // "wt" truncates, so shorter new content leaves no tail of the old file.
                try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException();
                    output.write(bytes);
                    output.flush();
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("本地资料文件夹保存失败，请重新授权或检查存储空间");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Queued tasks still finish, but nothing new is accepted.
        worker.shutdown();
    }
}
