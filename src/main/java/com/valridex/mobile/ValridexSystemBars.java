/*
 * Reports the installed app's version and paints the status and navigation bars. setAppearance
 * validates the color on the calling thread, then applies it and the icon contrast to the window
 * on the UI thread.
 */
package com.valridex.mobile;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ValridexSystemBars")
public class ValridexSystemBars extends Plugin {
  @PluginMethod
  public void getAppInfo(PluginCall call) {
    try {
      PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      JSObject result = new JSObject();
      result.put("version", packageInfo.versionName);
      // The long version code is sent as a decimal string, e.g. 1042 becomes "1042".
      result.put("build", Long.toString(PackageInfoCompat.getLongVersionCode(packageInfo)));
      call.resolve(result);
    } catch (Exception e) {
      call.reject("Unable to read app version");
    }
  }

  @PluginMethod
  public void setAppearance(PluginCall call) {
    int color;
    try {
      // A missing or empty color makes parseColor throw StringIndexOutOfBoundsException and an
      // unknown format IllegalArgumentException; both reject before the window changes.
      color = Color.parseColor(call.getString("color", ""));
    } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
      call.reject("Invalid system bar color");
      return;
    }
    // Boolean.TRUE.equals tolerates a null result; an absent flag means light mode.
    boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
    getActivity().runOnUiThread(() -> {
      Window window = getActivity().getWindow();
      window.getDecorView().setBackgroundColor(color);
      window.setStatusBarColor(color);
      window.setNavigationBarColor(color);
      // Contrast enforcement exists from API 29; turning it off stops the system adding a scrim
      // over the chosen color.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
      }
      // Light bar icons on a dark background and vice versa.
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
      controller.setAppearanceLightStatusBars(!dark);
      controller.setAppearanceLightNavigationBars(!dark);
      call.resolve();
    });
  }
}
