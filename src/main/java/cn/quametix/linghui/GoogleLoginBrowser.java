/*
 * Opens a Google sign-in URL from a fixed site in an external browser. resolve validates the URL
 * with authorizationUri and picks a browser, then intent builds the explicit launch. Any problem
 * raises IllegalArgumentException with a user-facing message.
 */
package cn.quametix.linghui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Set;

final class GoogleLoginBrowser {
  private GoogleLoginBrowser() {}

  /**
   * The path is compared in encoded form, so percent-encoded variants fail. The query may hold
   * only one request value of 43 base64url characters and at most one ref of 10 letters or digits.
   */
  static Uri authorizationUri(String value) {
    Uri uri = Uri.parse(value == null ? "" : value);
    if (!"https".equals(uri.getScheme()) || !"site.example".equals(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
        || uri.getFragment() != null
        || !"/api/auth/google/mobile/authorize".equals(uri.getEncodedPath())) {
      throw new IllegalArgumentException("登录地址无效");
    }
    Set<String> names = uri.getQueryParameterNames();
    if (!names.contains("request") || names.stream().anyMatch(name -> !name.equals("request")
            && !name.equals("ref"))
        || uri.getQueryParameters("request").size() != 1
        || !uri.getQueryParameter("request").matches("[A-Za-z0-9_-]{43}")
        || (names.contains("ref") && (uri.getQueryParameters("ref").size() != 1
            || !uri.getQueryParameter("ref").matches("[A-Za-z0-9]{10}")))) {
      throw new IllegalArgumentException("登录请求无效");
    }
    return uri;
  }

  /**
   * Targets that exact component so no chooser appears. NEW_TASK lets it start from a context that
   * is not an activity.
   */
  static Intent intent(Uri uri, ActivityInfo browser) {
    if (browser == null || !browser.exported) {
      throw new IllegalArgumentException("请先设置默认浏览器");
    }
    return new Intent(Intent.ACTION_VIEW, uri)
        .setComponent(new ComponentName(browser.packageName, browser.name))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  static Intent resolve(PackageManager manager, String value) {
    Uri uri = authorizationUri(value);
    // The handler for a Google https link stands for the default browser. resolveActivity can
    // return null here.
    ResolveInfo defaultApp = manager.resolveActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://accounts.google.com/")).addCategory(Intent.CATEGORY_BROWSABLE),
        PackageManager.MATCH_DEFAULT_ONLY);
    ActivityInfo browser = null;
    List<ResolveInfo> applications = manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_APP_BROWSER), 0);
    // Prefer the browser app that is also the default handler for web links.
    for (ResolveInfo app : applications) {
      if (app.activityInfo != null && app.activityInfo.exported && defaultApp != null
          && defaultApp.activityInfo != null
          && app.activityInfo.packageName.equals(defaultApp.activityInfo.packageName)) {
        browser = app.activityInfo;
        break;
      }
    }
    // With no default match, a sole installed browser is used. intent still rejects it if it is
    // not exported.
    if (browser == null && applications.size() == 1) browser = applications.get(0).activityInfo;
    return intent(uri, browser);
  }
}
