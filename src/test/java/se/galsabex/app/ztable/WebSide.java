package se.galsabex.app.ztable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The running app as its web side sees it: MainActivity with Capacitor's bridge, calls posted as
 * the web app posts them, and the answers that Capacitor sends back to the page.
 */
public class WebSide {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final ShadowWebView webView;
  private final List<JSONObject> answers = new ArrayList<>();
  private String lastScript;
  private int nextCallbackId = 1;

  public WebSide() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = shadowOf(activity.getBridge().getWebView());
  }

  /** Posts a plugin call and returns its callback id. */
  public String post(String plugin, String method, String options) {
    String callbackId = String.valueOf(nextCallbackId++);
    MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return callbackId;
  }

  /** The data of the next answer to that callback id, waiting for it up to 10 seconds. */
  public JSONObject answer(String callbackId) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      ShadowLooper main = shadowOf(Looper.getMainLooper());
      record();
      while (!main.isIdle()) {
        main.runOneTask();
        record();
      }
      for (JSONObject answer : answers) {
        if (answer.getString("callbackId").equals(callbackId)) {
          answers.remove(answer);
          return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
        }
      }
      Thread.sleep(10);
    }
    fail("no answer to call " + callbackId);
    return null;
  }

  /** Keeps the last script the page was sent; Robolectric's controllers may have run it already. */
  private void record() throws Exception {
    String script = webView.getLastEvaluatedJavascript();
    if (script != null && script != lastScript) {
      lastScript = script;
      answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
    }
  }

  public JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(post(plugin, method, options));
  }
}
