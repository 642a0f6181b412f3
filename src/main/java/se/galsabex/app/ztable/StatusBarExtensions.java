/*
 * Reports to JavaScript the status bar height and, under gesture navigation, the bottom inset,
 * both converted from pixels to dp.
 */
package se.galsabex.app.ztable;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StatusBarExtensions")
public class StatusBarExtensions extends Plugin {

  @PluginMethod()
  public void getStatusBarHeight(PluginCall call) {
    Rect frame = new Rect();
    Activity activity = (Activity) getContext();
    Window window = activity.getWindow();
    Resources resources = activity.getResources();
    // The visible frame's top is the status bar height in pixels. For example, a top of 72 px at
    // density 3.0 gives 24 dp.
    window.getDecorView().getWindowVisibleDisplayFrame(frame);
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float heightDp = frame.top / metrics.density;

    float bottomPadding = 0;
    JSObject result = new JSObject();

    // getCurrentWindowMetrics needs API level 30 or higher.
    WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
    // navigation_mode 2 is gesture navigation
    int gesturalMode = Settings.Secure.getInt(
        activity.getContentResolver(), "navigation_mode", -1);
    // The bottom inset is measured only in gesture mode, and every other mode returns 0. For
    // example, a window bottom of 2400 and a frame bottom of 2337 at density 3.0 give 21 dp.
    if (gesturalMode == 2) {
      bottomPadding = (windowMetrics.getBounds().bottom - frame.bottom) / metrics.density;
    }

    result.put("top", heightDp);
    result.put("bottom", bottomPadding);
    call.resolve(result);
  }
}
