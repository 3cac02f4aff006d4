/*
 * Lets the web layer read and choose between a dark and an ivory theme, storing the choice in
 * private preferences so restore can reapply it through AppCompat. getTheme reports the current
 * configuration, not the stored value.
 */
package cn.quametix.linghui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LuociAppearance")
public class LuociAppearancePlugin extends Plugin {
  private static final String PREFERENCES = "luoci-appearance";
  private static final String THEME = "theme";

  static void restore(Context context) {
    String theme = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getString(THEME, "");
    // Any other stored value leaves the existing night mode untouched.
    if (!"dark".equals(theme) && !"ivory".equals(theme)) return;
    AppCompatDelegate.setDefaultNightMode(
        "dark".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO);
  }

  @PluginMethod
  public void getTheme(PluginCall call) {
    // Any mode other than night, including undefined, reports ivory.
    boolean dark = (getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    call.resolve(new JSObject().put("theme", dark ? "dark" : "ivory"));
  }

  @PluginMethod
  public void setTheme(PluginCall call) {
    String theme = call.getString("theme", "");
    if (!"dark".equals(theme) && !"ivory".equals(theme)) {
      call.reject("主题无效");
      return;
    }
    // The mode changes run on the UI thread, and the call is resolved or rejected there once they
    // finish.
    getActivity().runOnUiThread(() -> {
      try {
        Context context = getContext();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(THEME, theme).apply();
        boolean dark = "dark".equals(theme);
        // On API 31 and later, the application night mode is also set through UiModeManager.
        if (Build.VERSION.SDK_INT >= 31) {
          UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
          if (manager != null) {
            manager.setApplicationNightMode(dark ? UiModeManager.MODE_NIGHT_YES
                : UiModeManager.MODE_NIGHT_NO);
          }
        }
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO);
        // Repaints the window background with the splash colour resource.
        getActivity().getWindow().setBackgroundDrawableResource(
            R.color.luoci_splash_background);
        call.resolve();
      } catch (Exception error) {
        // Any failure rejects the call, although the preference may already have been saved.
        call.reject("主题暂时无法保存");
      }
    });
  }
}
