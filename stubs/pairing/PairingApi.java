/*
 * Stand-in for Duo's pairing API, which can't be had here. It serves POST /device-pairing/redeem over
 * HTTPS on port 443 from a table of pending codes given when it starts: each code answers its station
 * link once; an unknown or already used code is refused with a message.
 */
package pairing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingApi implements AutoCloseable {
  private final Map<String, String> pending;
  private final HttpsServer server;

  /** Serves [codes] (code to station link) with the key of the store that javax.net.ssl.trustStore names. */
  public PairingApi(Map<String, String> codes) throws Exception {
    pending = new ConcurrentHashMap<>(codes);
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/device-pairing/redeem", this::redeem);
    server.start();
  }

  private void redeem(HttpExchange exchange) throws IOException {
    JSONObject reply = new JSONObject();
    int status;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String link = pending.remove(new JSONObject(body).optString("code"));
      if (link == null) {
        status = 404;
        reply.put("success", false).put("message", "Code inconnu ou déjà utilisé.");
      } else {
        status = 200;
        reply.put("success", true).put("data", new JSONObject().put("url", link));
      }
    } catch (JSONException e) {
      status = 400;
      reply = new JSONObject(Map.of("success", false, "message", "Requête invalide."));
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
