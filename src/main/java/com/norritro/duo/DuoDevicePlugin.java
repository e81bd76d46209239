/*
 * Keeps one station link for the Capacitor web layer in private SharedPreferences. The link comes
 * from pasted text (saveLink), a QR scan (scanQr, then onScanResult) or a short code sent by POST
 * to the pairing API (redeemCode). All three go through saveAndResolve, which validates before
 * storing and resolves with the link and its token. Validation accepts only https links on
 * SITE_HOST, with a token in the second path segment and a path or query that matches the build
 * variant. getSetup reads the stored link back and clearLink removes it.
 */
package com.norritro.duo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lien poste matériel enregistré par le shell Capacitor.
 */
@CapacitorPlugin(name = "DuoDevice")
public class DuoDevicePlugin extends Plugin {
  /**
   * PREFS and LINK_KEY are the one storage slot read by getSetup, written by saveAndResolve and
   * removed by clearLink.
   */
  private static final String PREFS = "duo_device";
  private static final String LINK_KEY = "station_link";

  private static final String SITE_HOST = "site.pairing.example";

  @PluginMethod
  public void getSetup(PluginCall call) {
    JSObject result = new JSObject();
    result.put("variant", BuildConfig.DUO_VARIANT);
    // Null when nothing has been saved or after clearLink.
    result.put("link", preferences().getString(LINK_KEY, null));
    call.resolve(result);
  }

  @PluginMethod
  public void saveLink(PluginCall call) {
    // A missing link becomes "", which validate rejects with the paste message.
    saveAndResolve(call, call.getString("link", ""));
  }

  @PluginMethod
  public void scanQr(PluginCall call) {
    ScanOptions options = new ScanOptions();
    options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
    options.setPrompt("Visez le QR code affiché dans Duo");
    options.setBeepEnabled(false);
    options.setOrientationLocked(false);
    // The scanner result is routed by name to onScanResult, so this string must match that
    // method's name.
    startActivityForResult(call, new ScanContract().createIntent(getContext(), options), "onScanResult");
  }

  @ActivityCallback
  private void onScanResult(PluginCall call, ActivityResult result) {
    // With no pending call there is nothing to resolve or reject, so the result is dropped.
    if (call == null) return;
    ScanIntentResult scan = ScanIntentResult.parseActivityResult(result.getResultCode(), result.getData());

    // Null contents means the scan was cancelled or produced no code, reported with the CANCELLED
    // code.
    if (scan.getContents() == null) {
      call.reject("Scan annulé.", "CANCELLED");
      return;
    }
    saveAndResolve(call, scan.getContents());
  }

  /**
   * Échange le code court d'appairage saisi dans Duo contre le lien du poste, via l'API.
   */
  @PluginMethod
  public void redeemCode(PluginCall call) {
    // Trimming makes a whitespace-only code count as empty, so it is rejected before any network
    // work.
    String code = call.getString("code", "").trim();
    if (code.isEmpty()) {
      call.reject("Saisissez le code affiché dans Duo.");
      return;
    }

    HttpURLConnection conn = null;
    try {
      JSONObject body = new JSONObject();
      body.put("code", code);
      // Indique le flavor à l'API.
      body.put("variant", BuildConfig.DUO_VARIANT);

      URL url = new URL(BuildConfig.DUO_API_URL + "/device-pairing/redeem");
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");

      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }

      int status = conn.getResponseCode();
      // Reading the error stream for 4xx and 5xx lets the API's own message reach the user;
      // readAll turns a null or empty body into "{}".
      InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      JSONObject json = new JSONObject(readAll(stream));

      // A 2xx body with success missing or false is refused like an HTTP error, because optBoolean
      // returns false when the key is absent.
      if (status >= 400 || !json.optBoolean("success")) {
        String message = json.optString("message", "");
        call.reject(message.isEmpty() ? "Code refusé par Duo." : message);
        return;
      }

      JSONObject data = json.optJSONObject("data");
      // A missing data object or url yields "", which saveAndResolve rejects as an empty link.
      saveAndResolve(call, data != null ? data.optString("url", "") : "");
    } catch (IOException e) {
      call.reject("Connexion à Duo impossible. Vérifiez le réseau de la tablette.");
    } catch (JSONException e) {
      call.reject("Réponse inattendue de Duo. Réessayez.");
    } finally {
      // Runs on every path, including early rejects and exceptions.
      if (conn != null) conn.disconnect();
    }
  }

  private void saveAndResolve(PluginCall call, String value) {
    try {
      // The link is stored only after validation passes, so a rejected link never overwrites the
      // saved one; the exception message becomes the rejection text.
      URI link = validate(value == null ? "" : value.trim());
      preferences().edit().putString(LINK_KEY, link.toString()).apply();

      JSObject result = new JSObject();
      result.put("link", link.toString());
      result.put("token", tokenFrom(link));
      call.resolve(result);
    } catch (IllegalArgumentException error) {
      call.reject(error.getMessage());
    }
  }

  private static String readAll(InputStream stream) throws IOException {
    if (stream == null) return "{}";
    try (InputStream input = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
      String value = buffer.toString("UTF-8");
      // An empty body parses as {}, which has no success flag and so ends in the generic refusal.
      return value.isEmpty() ? "{}" : value;
    }
  }

  @PluginMethod
  public void clearLink(PluginCall call) {
    preferences().edit().remove(LINK_KEY).apply();
    call.resolve();
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private URI validate(String value) {
    if (value.isEmpty()) {
      throw new IllegalArgumentException("Collez le lien du poste généré dans Duo.");
    }

    URI link;
    try {
      link = new URI(value);
    } catch (URISyntaxException error) {
      throw new IllegalArgumentException("Ce lien Duo n’est pas une adresse valide.");
    }

    // A relative URI has a null scheme or host, which makes both comparisons false, so it is
    // rejected here.
    if (!"https".equalsIgnoreCase(link.getScheme()) || !SITE_HOST.equalsIgnoreCase(link.getHost())) {
      throw new IllegalArgumentException("Utilisez un lien sécurisé provenant de " + SITE_HOST + ".");
    }

    if (tokenFrom(link).isEmpty()) {
      throw new IllegalArgumentException("Ce lien ne contient pas de poste Duo valide.");
    }

    // caisse / salle partagent /store/{id}, distingués par ?caisse= ou ?salle=.
    boolean validPos = "caisse".equals(BuildConfig.DUO_VARIANT) && link.getPath().startsWith("/store/") && hasQuery(link, "caisse")
      || "salle".equals(BuildConfig.DUO_VARIANT) && link.getPath().startsWith("/store/") && hasQuery(link, "salle")
      || "cuisine".equals(BuildConfig.DUO_VARIANT) && link.getPath().startsWith("/cuisine/");

    if (!validPos) {
      throw new IllegalArgumentException(expectedLinkMessage(BuildConfig.DUO_VARIANT));
    }

    return link;
  }

  private String tokenFrom(URI link) {
    // "/cuisine/abc" splits to ["", "cuisine", "abc"] and gives "abc"; "/cuisine/" loses its
    // trailing empty element, leaving two parts and an empty token.
    String[] parts = link.getPath().split("/");
    return parts.length >= 3 ? parts[2].trim() : "";
  }

  private boolean hasQuery(URI link, String name) {
    String query = link.getRawQuery();
    if (query == null) return false;
    for (String pair : query.split("&")) {
      // Only the parameter name is matched, so "?caisse" with no value also counts; names are
      // compared undecoded.
      if (name.equals(pair.split("=", 2)[0])) return true;
    }
    return false;
  }

  private String expectedLinkMessage(String variant) {
    if ("caisse".equals(variant)) return "Ce lien n’est pas une caisse Duo. Il doit contenir ?caisse=.";
    if ("salle".equals(variant)) return "Ce lien n’est pas une salle Duo. Il doit contenir ?salle=.";
    // Used for any variant other than caisse and salle.
    return "Ce lien n’est pas un écran cuisine Duo.";
  }
}
