package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the mailing-list server
 * (https://www.registration.example/Php_Scripts/mailing_list.php), which can't be had here.
 * It reads firstname, lastname, email, etcomment and appname from the query, keeps the
 * addresses it was sent, and answers whether an address was added. HTTPS uses the self-signed
 * certificate of the keystore named by -Dstandin.keystore; the JVM trusts it through
 * -Djavax.net.ssl.trustStore, and a hosts file points the host name at this machine.
 */
public class MailingListServer {
  static final char[] PASSWORD = "standin".toCharArray();
  private final HttpsServer server;
  private final List<String> addresses = new ArrayList<>();
  private int requests;

  public MailingListServer() throws Exception {
    server = https("127.0.0.1");
    server.createContext("/Php_Scripts/mailing_list.php", this::register);
    server.start();
  }

  /** An HTTPS server on port 443 of address, with the certificate of -Dstandin.keystore. */
  static HttpsServer https(String address) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    return server;
  }

  private void register(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String email = query.getOrDefault("email", "");
    String answer;
    synchronized (this) {
      requests++;
      if (email.isEmpty() || query.getOrDefault("firstname", "").isEmpty()
          || query.getOrDefault("lastname", "").isEmpty()) {
        answer = "Error: first name, last name and e-mail address are required.";
      } else if (addresses.contains(email.toLowerCase())) {
        answer = "Error: " + email + " is already on the mailing list.";
      } else {
        addresses.add(email.toLowerCase());
        answer = email + " has been added to the mailing list of " + query.get("appname") + ".";
      }
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public synchronized List<String> addresses() {
    return new ArrayList<>(addresses);
  }

  /** How many registrations reached the server. */
  public synchronized int requests() {
    return requests;
  }

  public void stop() {
    server.stop(0);
  }
}
