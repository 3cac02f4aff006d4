/*
 * Registers a high-importance notification channel on load, tracks the active account in private
 * preferences, and posts notifications that reopen the app at an allow-listed path. A JavaScript
 * caller first sets the account with setAccount and may check or request permission. show then
 * accepts only calls that name that same account, pass the allowed() check and give a target that
 * safePath accepts. The stored account is the shared state: changing it cancels every posted
 * notification, and clear cancels them unconditionally.
 */
package cn.quametix.linghui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Shows local task and message notifications for the current account. */
@CapacitorPlugin(
    name = "LuociNotifications",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class LuociNotificationsPlugin extends Plugin {
    // Channel id shared by load, allowed and the builder in show; it is package-visible, so other
    // classes in the package can refer to it.
    static final String CHANNEL = "luoci-task-messages";
    private static final String PREFS = "luoci-notifications";

    private NotificationManager manager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void load() {
        // Channels exist only on API 26 and later; creating an existing id again leaves a
        // user-changed importance in place, so repeating this on every load is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "任务与消息提醒",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("生成任务结果及与你有关的消息");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            manager().createNotificationChannel(channel);
        }
    }

    // Returns true only when notifications are enabled for the app, the channel is not blocked,
    // and, on API 33 and later, the runtime permission is granted.
    private boolean allowed() {
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager().getNotificationChannel(CHANNEL);
            // A channel that has not been created yet (null) is not treated as blocked.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return false;
        }
        // Below API 33 there is no runtime permission, so the earlier checks decide alone.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // The result comes from allowed(), so granted can be false after the permission is given
        // if the app or channel is turned off in settings.
        call.resolve(new JSObject().put("granted", allowed()));
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // With no runtime permission to ask for, or with it already granted, the current state is
        // reported directly instead of prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED)
            checkPermissions(call);
        else requestPermissionForAlias("notifications", call, "notificationPermission");
    }

    // Runs after the system permission dialog closes and reports through the same path as
    // checkPermissions.
    @PermissionCallback
    private void notificationPermission(PluginCall call) {
        checkPermissions(call);
    }

    @PluginMethod
    public void setAccount(PluginCall call) {
        // Switching to another account clears notifications shown for the previous one.
        String account = call.getString("account", "");
        // An empty account is accepted, but show rejects every call while the stored account is
        // empty.
        if (account.length() > 128) {
            call.reject("通知账号无效");
            return;
        }
        SharedPreferences prefs = getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Comparing before writing keeps notifications when the same account is set again:
        // switching from "a" to "b" cancels all of them, while "a" to "a" cancels none.
        if (!account.equals(prefs.getString("account", ""))) manager().cancelAll();
        // apply writes asynchronously, but the in-memory preferences hold the new value at once,
        // so a following show sees it.
        prefs.edit().putString("account", account).apply();
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        manager().cancelAll();
        call.resolve();
    }

    static boolean safePath(String value) {
        // Only relative, allow-listed app paths are accepted as notification targets.
        if (value == null || value.length() > 2048 || value.contains("\\") ||
            value.matches("(?s).*[\\x00-\\x1f].*"))
            return false;
        Uri uri = Uri.parse(value);
        return uri.getScheme() == null && uri.getAuthority() == null &&
            uri.getFragment() == null &&
            ("/task-history".equals(uri.getPath()) || "/support".equals(uri.getPath()) ||
                "/workspace/image".equals(uri.getPath()));
    }

    @PluginMethod
    public void show(PluginCall call) {
        String account = call.getString("account", "");
        String current = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("account", "");
        // Only the account last set through setAccount may post notifications.
        if (account.isEmpty() || !account.equals(current)) {
            call.reject("通知账号已切换");
            return;
        }
        if (!allowed()) {
            call.reject("请在系统设置中允许洛辞通知");
            return;
        }
        String url = call.getString("url", "");
        String tag = call.getString("tag", "");
        String title = call.getString("title", "");
        String body = call.getString("body", "");
        // Title and body may be empty; only the tag must be non-empty, and lengths count UTF-16
        // chars.
        if (!safePath(url) || tag.isEmpty() || tag.length() > 256 ||
            title.length() > 120 || body.length() > 500) {
            call.reject("通知内容无效");
            return;
        }
        // The path travels as an encoded query parameter of the app's own scheme, so its own ? and
        // & characters cannot spill into the outer URI.
        Uri deep = Uri.parse("luoci://open").buildUpon()
            .appendQueryParameter("path", url).build();
        // The flags bring an already running MainActivity to the front and hand it this intent
        // instead of stacking a new instance.
        Intent intent = new Intent(Intent.ACTION_VIEW, deep, getContext(), MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The tag's hash is the request code, so posting the same tag again reuses its
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes it; FLAG_IMMUTABLE stops the receiver
        // from altering it.
        PendingIntent pending = PendingIntent.getActivity(
            getContext(), tag.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(getContext(), CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build();
        // Notifications are keyed by tag with a fixed id 0, so a second show with the same tag
        // replaces the first instead of adding another.
        manager().notify(tag, 0, notification);
        call.resolve();
    }
}
