package com.norritro.duo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts MainActivity and calls DuoDevice through Capacitor's androidBridge, as the web side does. */
class WebSide {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final WebView webView = activity.getBridge().getWebView();
  private int callbackId;

  /** Posts a call and returns the reply that Capacitor hands to window.Capacitor.fromNative. */
  JSONObject call(String method, String options) throws Exception {
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"DuoDevice\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await();
    return reply();
  }

  /** The last reply, once the main thread has run what was posted to it. */
  JSONObject reply() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
