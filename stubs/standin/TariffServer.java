package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the tariff server (https://www.postal-rates.example), which can't be had here. It
 * serves the files of a folder under their paths, as the app asks for them:
 * /android/Versions/germany.txt ("APK version,tariff version") and
 * /android/DBDownload/postal_ger.db (the tariff database); anything else is 404. A hosts file
 * given as -Djdk.net.hosts.file points the host name at 127.0.0.2, where it answers over HTTPS
 * with the mailing-list stand-in's certificate, which names both hosts.
 */
public class TariffServer {
  private final HttpsServer server;

  public TariffServer(File folder) throws Exception {
    File root = folder.getCanonicalFile();
    server = MailingListServer.https("127.0.0.2");
    server.createContext("/", exchange -> serve(root, exchange));
    server.start();
  }

  private static void serve(File root, HttpExchange exchange) throws IOException {
    File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
    boolean found = "GET".equals(exchange.getRequestMethod())
        && file.toPath().startsWith(root.toPath()) && file.isFile();
    byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
    exchange.sendResponseHeaders(found ? 200 : 404, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public void stop() {
    server.stop(0);
  }
}
