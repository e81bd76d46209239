/*
 * Drives the DuoDevice plugin through WebSide, the way the web layer calls it, under Robolectric,
 * and checks its replies. The cases cover the setup it reports, how a station link is checked,
 * trimmed and saved, reading a link from a QR scan, redeeming a one-use code against a local
 * pairing server, and clearing the link. Several tests read getSetup afterwards to confirm whether
 * a link was stored or left unset after a rejection.
 */
package com.norritro.duo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pairing.PairingApi;

@RunWith(RobolectricTestRunner.class)
public class DuoDevicePluginTest {
  /**
   * Its last path segment, abc, is what saveLink returns as the token.
   */
  private static final String LINK = "https://site.pairing.example/cuisine/abc";
  /**
   * JUnit makes a new instance for each test, so each test launches its own MainActivity.
   */
  private final WebSide web = new WebSide();

  @Test
  public void startRegistersDuoDevice() {
    assertNotNull(web.activity.getBridge().getPlugin("DuoDevice"));
  }

  @Test
  public void getSetupGivesVariantAndNoLinkAtFirst() throws Exception {
    // Before any link is saved, the setup already reports the cuisine variant but has no link key
    // at all.
    JSONObject data = web.call("getSetup", "{}").getJSONObject("data");
    assertEquals("cuisine", data.getString("variant"));
    assertFalse(data.has("link"));
  }

  @Test
  public void saveLinkSavesTrimmedLinkAndGivesToken() throws Exception {
    // The spaces around the link are stripped before it is checked and stored.
    JSONObject data = web.call("saveLink", "{\"link\":\" " + LINK + " \"}").getJSONObject("data");
    assertEquals(LINK, data.getString("link"));
    assertEquals("abc", data.getString("token"));
    assertEquals(LINK, web.call("getSetup", "{}").getJSONObject("data").getString("link"));
  }

  @Test
  public void saveLinkRejectsBadLinksAndSavesNothing() throws Exception {
    assertEquals("Collez le lien du poste généré dans Duo.", web.error("saveLink", "{}"));
    // A space in the host makes the address unparsable, which gives a different error from a wrong
    // host.
    assertEquals("Ce lien Duo n’est pas une adresse valide.", web.error("saveLink", "{\"link\":\"https://site pairing\"}"));
    String foreign = "Utilisez un lien sécurisé provenant de site.pairing.example.";
    // Plain http and another host both get this same message.
    assertEquals(foreign, web.error("saveLink", "{\"link\":\"http://site.pairing.example/cuisine/abc\"}"));
    assertEquals(foreign, web.error("saveLink", "{\"link\":\"https://other.example/cuisine/abc\"}"));
    // The right host and path prefix with an empty token after /cuisine/ is still refused.
    assertEquals("Ce lien ne contient pas de poste Duo valide.", web.error("saveLink", "{\"link\":\"https://site.pairing.example/cuisine/\"}"));
    // A path other than cuisine is refused even though it ends in a segment.
    assertEquals("Ce lien n’est pas un écran cuisine Duo.", web.error("saveLink", "{\"link\":\"https://site.pairing.example/store/12?caisse=1\"}"));
    // None of the rejected links filled the empty setup.
    assertFalse(web.call("getSetup", "{}").getJSONObject("data").has("link"));
  }

  @Test
  public void scanQrSavesTheReadLink() throws Exception {
    // This uses post, not call, because the reply only comes once scan answers the scanner
    // activity that the plugin started.
    web.post("scanQr", "{}");
    JSONObject data = web.scan(Activity.RESULT_OK, "https://site.pairing.example/cuisine/k9").getJSONObject("data");
    assertEquals("k9", data.getString("token"));
    assertEquals("https://site.pairing.example/cuisine/k9", web.call("getSetup", "{}").getJSONObject("data").getString("link"));
  }

  @Test
  public void scanQrRejectsClosedScannerAndBadText() throws Exception {
    web.post("scanQr", "{}");
    // Closing the scanner rejects with the code CANCELLED.
    assertEquals("CANCELLED", web.scan(Activity.RESULT_CANCELED, null).getJSONObject("error").getString("code"));
    web.post("scanQr", "{}");
    // Scanned text goes through the same checks as saveLink and fails with the same message.
    assertEquals("Ce lien Duo n’est pas une adresse valide.", web.scan(Activity.RESULT_OK, "pas un lien").getJSONObject("error").getString("message"));
    assertFalse(web.call("getSetup", "{}").getJSONObject("data").has("link"));
  }

  @Test
  public void redeemCodeSavesTheLinkOfAPendingCodeOnce() throws Exception {
    // The server answers code K7 once over HTTPS on loopback port 443, and it stops when the try
    // block ends.
    try (PairingApi api = new PairingApi(Map.of("K7", "https://site.pairing.example/cuisine/r1"))) {
      // The padded code still matches the server's key K7, so it is trimmed before it is sent.
      assertEquals("r1", web.call("redeemCode", "{\"code\":\" K7 \"}").getJSONObject("data").getString("token"));
      // The server dropped K7 on first use, and its refusal message reaches the web side
      // unchanged.
      assertEquals("Code inconnu ou déjà utilisé.", web.error("redeemCode", "{\"code\":\"K7\"}"));
    }
    // The link stays saved after the server has stopped.
    assertEquals("https://site.pairing.example/cuisine/r1", web.call("getSetup", "{}").getJSONObject("data").getString("link"));
  }

  @Test
  public void redeemCodeRejectsBlankCodeAndUnreachableServer() throws Exception {
    assertEquals("Saisissez le code affiché dans Duo.", web.error("redeemCode", "{\"code\":\"  \"}"));
    // With no server listening, the call fails with the network message.
    assertEquals("Connexion à Duo impossible. Vérifiez le réseau de la tablette.", web.error("redeemCode", "{\"code\":\"K7\"}"));
  }

  @Test
  public void clearLinkForgetsTheLink() throws Exception {
    web.call("saveLink", "{\"link\":\"" + LINK + "\"}");
    // clearLink resolves with success true, and getSetup then lacks the link.
    assertTrue(web.call("clearLink", "{}").getBoolean("success"));
    assertFalse(web.call("getSetup", "{}").getJSONObject("data").has("link"));
  }
}
