package com.norritro.duo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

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
    post(method, options);
    return reply();
  }

  /** Posts a call and waits until the plugin has run it. */
  void post(String method, String options) throws Exception {
    // Capacitor registers this JavaScript interface on the WebView, and the web side posts its
    // calls to it.
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // A new callbackId per call keeps the replies apart.
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"DuoDevice\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // The bridge runs tasks in order on its own thread, so this latch opens only after the posted
    // message has been handled.
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await();
  }

  /** Answers the scanner that the plugin started, as Android does, with the text that the camera read. */
  JSONObject scan(int resultCode, String text) throws Exception {
    Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The scan must open the barcode library's CaptureActivity.
    assertEquals(CaptureActivity.class.getName(), activity.getPackageManager().resolveActivity(scanner, 0).activityInfo.name);
    // A closed scanner returns no data Intent, as Android does on cancel.
    shadowOf(activity).receiveResult(scanner, resultCode, text == null ? null : new Intent().putExtra(Intents.Scan.RESULT, text));
    return reply();
  }

  /** The message of a call that is rejected. */
  String error(String method, String options) throws Exception {
    return call(method, options).getJSONObject("error").getString("message");
  }

  /** The last reply, once the main thread has run what was posted to it. */
  JSONObject reply() throws Exception {
    // Replies reach the WebView through the main looper, so it must run before the last script is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The script wraps the reply as a call argument. The JSON is the text between the first '('
    // and the last ')'.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
