// Stand-in for the web app's server: HTTPS on 127.0.0.1:443 for workouts.example (hosts file, key store).
// It keeps the GPS points sent with a session's token, and one HRV import per issued token.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {
  private final HttpsServer server;
  private final Map<String, String> sessionTokens = new HashMap<>();
  private final Map<String, List<JSONObject>> points = new HashMap<>();
  private final Set<String> hrvTokens = new HashSet<>();
  private final List<JSONObject> hrvImports = new ArrayList<>();

  private WebServer() throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/api/", this::handle);
  }

  public static WebServer start() throws Exception {
    WebServer webServer = new WebServer();
    webServer.server.start();
    return webServer;
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized void openGpsSession(String id, String token) {
    sessionTokens.put(id, token);
    points.put(id, new ArrayList<>());
  }

  public synchronized String issueHrvToken() {
    String token = UUID.randomUUID().toString();
    hrvTokens.add(token);
    return token;
  }

  public synchronized List<JSONObject> points(String sessionId) {
    return new ArrayList<>(points.get(sessionId));
  }

  public synchronized List<JSONObject> hrvImports() {
    return new ArrayList<>(hrvImports);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    try {
      status = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException ex) {
      status = 400;
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  private synchronized int answer(String path, Headers headers, String body) throws JSONException {
    if (path.equals("/api/hrv/health-connect/importar")) {
      if (!hrvTokens.remove(headers.getFirst("X-Hrv-Token"))) return 403;
      hrvImports.add(new JSONObject(body));
      return 201;
    }
    String[] parts = path.split("/");
    if (!path.matches("/api/gps/sesiones/[^/]+/puntos/nativo") || !points.containsKey(parts[4])) return 404;
    if (!sessionTokens.get(parts[4]).equals(headers.getFirst("X-Tracking-Token"))) return 403;
    JSONArray posted = new JSONObject(body).getJSONArray("puntos");
    for (int i = 0; i < posted.length(); i++) points.get(parts[4]).add(posted.getJSONObject(i));
    return 201;
  }
}
