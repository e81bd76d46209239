package com.norritro.duo;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pairing.PairingApi;

/**
 * The app's start under Robolectric: runs the pairing API stand-in with the codes of -Dcodes
 * (code=link,...), launches MainActivity and makes the web side's calls of -Dcalls (method {options};...);
 * the camera reads the text of -Dscan, or the scanner is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Map<String, String> codes = new HashMap<>();
    for (String code : System.getProperty("codes", "").split(",")) {
      // A limit of 2 keeps any '=' inside the link. Entries without '=' are ignored.
      if (code.contains("=")) codes.put(code.split("=", 2)[0].trim(), code.split("=", 2)[1].trim());
    }
    try (PairingApi api = new PairingApi(codes)) {
      WebSide web = new WebSide();
      System.out.println("MainActivity started; DuoDevice registered: " + (web.activity.getBridge().getPlugin("DuoDevice") != null));
      for (String call : System.getProperty("calls", "getSetup {}").split(";")) {
        // Only the first space splits, so the options JSON may contain spaces. A missing part
        // defaults to {}.
        String[] parts = call.trim().split(" ", 2);
        web.post(parts[0], parts.length > 1 ? parts[1] : "{}");
        String scan = System.getProperty("scan");
        // Without -Dscan the scanner is closed, as a user backing out would do.
        if (parts[0].equals("scanQr")) web.scan(scan == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, scan);
        System.out.println(call.trim() + " -> " + web.reply());
      }
    }
  }
}
