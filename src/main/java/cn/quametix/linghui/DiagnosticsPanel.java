/*
 * Shows a diagnostics menu over Diagnostics when a broadcast with the OPEN_DIAGNOSTICS action
 * arrives, accepting it only from senders that hold the DUMP permission. The menu toggles
 * recording, toggles WebView remote debugging, exports a share file, or clears records. Each
 * action that changes state reopens the menu through showLater, so the title and labels reflect
 * the new state. show does nothing until listen has run or after close. Enabling either feature
 * first asks for confirmation, and enabling debugging also starts a recording if none is running.
 */
package cn.quametix.linghui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.JsonReader;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

final class DiagnosticsPanel {
    private static final String OPEN_DIAGNOSTICS = "cn.quametix.linghui.OPEN_DIAGNOSTICS";

    private final Activity activity;
    private final Diagnostics diagnostics;
    private final Supplier<String> bundlePath;
    private AlertDialog dialog;
    /**
     * Set by listen and cleared by close; pending callbacks check it so nothing opens after close.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OPEN_DIAGNOSTICS.equals(intent.getAction())) show();
        }
    };

    DiagnosticsPanel(Activity activity, Supplier<String> bundlePath) {
        this.activity = activity;
        this.bundlePath = bundlePath;
        diagnostics = Diagnostics.get(activity);
    }

    // Exported so that a shell holding DUMP can open the panel.
    void listen() {
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter(OPEN_DIAGNOSTICS),
                "android.permission.DUMP", null, ContextCompat.RECEIVER_EXPORTED);
        listening = true;
    }

    void close() {
        listening = false;
        activity.unregisterReceiver(receiver);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void show() {
        // A finishing or destroyed activity cannot host a dialog, and an open dialog is never
        // stacked.
        if (!listening || activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) return;
        boolean active = diagnostics.active();
        boolean debugging = diagnostics.computer();
        // Remaining time rounds up to whole minutes, with a minimum of 1: 61,000 ms gives (61,000
        // + 59,999) / 60,000 = 2, and 0 ms gives 1.
        String title = active
                ? "诊断模式 · 剩余 " + Math.max(1L, (diagnostics.remaining() + 59_999L) / 60_000L) + " 分钟"
                : "诊断模式 · 已关闭";
        String[] items = {
                active ? "停止记录" : "开启 30 分钟诊断",
                debugging ? "关闭电脑调试" : "临时开启电脑调试",
                "导出诊断包",
                "清空诊断记录"
        };
        // Choices 0 to 3 follow the order of items. The active and debugging values were captured
        // when the dialog was built, not when the item is tapped.
        dialog = new AlertDialog.Builder(activity).setTitle(title).setItems(items, (item, choice) -> {
            if (choice == 0) {
                if (active) {
                    diagnostics.stop();
                    showLater();
                } else confirmRecording(false);
            } else if (choice == 1) {
                if (debugging) {
                    diagnostics.computer(false);
                    showLater();
                } else confirmRecording(true);
            } else if (choice == 2) share();
            else if (choice == 3) {
                diagnostics.clear();
                showLater();
            }
        }).setNegativeButton("关闭", null).show();
    }

    private void showLater() {
        // Posting defers the new menu until after the tapped dialog has closed; an immediate call
        // would see it still showing and return.
        activity.getWindow().getDecorView().post(this::show);
    }

    private void confirmRecording(boolean computer) {
        String detail = computer
                ? "允许已授权 USB 或无线调试的电脑查看页面、控制台和网络请求，其中可能包含聊天及登录信息。请只连接可信电脑。诊断结束或 30 分钟到期后关闭。"
                : "仅在本机记录错误码、请求状态和版本，不记录聊天正文、提示词、网址或密钥。30 分钟后自动停止。导出后由你选择是否分享。";
        dialog = new AlertDialog.Builder(activity)
                .setTitle(computer ? "临时电脑调试" : "开启诊断记录")
                .setMessage(detail)
                .setNegativeButton("取消", null)
                .setPositiveButton("开启", (confirm, index) -> {
                    if (!listening) return;
                    try {
                        // An active session is kept, not restarted, so turning on debugging during
                        // a recording keeps its report id and deadline.
                        if (!diagnostics.active()) diagnostics.start(contentVersion());
                        if (computer) diagnostics.computer(true);
                        showLater();
                    } catch (Exception error) {
                        failure("诊断暂时无法开启，请检查手机剩余空间");
                    }
                })
                .show();
    }

    private String contentVersion() {
        // A null path gives an empty version. The value "public" is read from the app's assets;
        // any other value is a directory on disk.
        String root = bundlePath.get();
        if (root == null) return "";
        try (InputStream input = "public".equals(root) ? activity.getAssets().open(root + "/mobile/build.json") : new FileInputStream(new File(root, "mobile/build.json"));
             JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            reader.beginObject();
            // Returns the first top-level "version" value. Read or format errors give "", and
            // start also blanks any value that is not in x.y.z form.
            while (reader.hasNext()) if ("version".equals(reader.nextName())) {
                return reader.nextString();
            } else reader.skipValue();
        } catch (IOException | IllegalStateException ignored) {
        }
        return "";
    }

    private void share() {
        try {
            // The export is written fresh on every share, and the URI goes through the app's
            // FileProvider authority, the package name plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", diagnostics.export());
            Intent share = new Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData lets the read grant reach the app picked in the chooser.
            share.setClipData(ClipData.newRawUri("洛辞诊断包", uri));
            activity.startActivity(Intent.createChooser(share, "导出洛辞诊断包"));
        } catch (Exception error) {
            failure("诊断包暂时无法导出，请稍后重试");
        }
    }

    private void failure(String text) {
        // Replaces the tracked dialog, so close dismisses the error message as well.
        dialog = new AlertDialog.Builder(activity).setMessage(text).setPositiveButton("知道了", null).show();
    }
}
