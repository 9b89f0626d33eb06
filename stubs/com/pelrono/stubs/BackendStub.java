/*
 * BackendStub: a small working stand-in for the Workstation backend, which cannot be had here.
 * An HTTP server on loopback (JDK com.sun.net.httpserver, org.json) that serves what the app calls:
 *   POST /emergency/session/start     {clientSessionId, driverId, deviceId, startedAt}
 *        -> 201 {sessionId, accessToken, expiresAt}: a new session with its own id, token and expiry;
 *        the clientSessionId is the session's key, so a start whose clientSessionId is already held
 *        answers that same session and creates nothing
 *   POST /emergency/session/location  {sessionId, locations:[{clientLocationId, latitude, longitude,
 *        accuracy, altitude, speed, bearing, capturedAt}]} -> 200 and the batch is stored; 404 for an
 *        unknown session
 *   POST /emergency/session/finish    {sessionId, finishedAt} -> 200 and the session is marked
 *        finished; 404 for an unknown session
 *   GET  /version.json                -> 200 {"versionCode": N}, N given at start
 * The app sends no auth header (only Content-Type: application/json), so none is checked.
 * Everything received is kept in memory so a test can read it back (sessions(), session(id)).
 * Tests call start(0, n) and point the app at baseUrl() with the JVM system property
 * workstation.backendBaseUrl; main(port, versionCode) runs it for the app's start command.
 */
package com.pelrono.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
  /** How long an issued access token is valid. */
  public static final Duration TOKEN_LIFETIME = Duration.ofHours(24);

  /** One session as the backend keeps it. */
  public static final class Session {
    public final String sessionId;
    public final String clientSessionId;
    public final String driverId;
    public final String deviceId;
    public final String startedAt;
    public final String accessToken;
    public final String expiresAt;
    private String finishedAt;
    private final List<Location> locations = new ArrayList<>();

    Session(String sessionId, String clientSessionId, String driverId, String deviceId,
        String startedAt, String accessToken, String expiresAt) {
      this.sessionId = sessionId;
      this.clientSessionId = clientSessionId;
      this.driverId = driverId;
      this.deviceId = deviceId;
      this.startedAt = startedAt;
      this.accessToken = accessToken;
      this.expiresAt = expiresAt;
    }

    /** finishedAt as the app sent it, or null while the session is not finished. */
    public synchronized String finishedAt() {
      return finishedAt;
    }

    public synchronized boolean isFinished() {
      return finishedAt != null;
    }

    /** Every location received for this session, in arrival order. */
    public synchronized List<Location> locations() {
      return new ArrayList<>(locations);
    }
  }

  /** One location as received; optional values the app sent as null stay null. */
  public static final class Location {
    public final String clientLocationId;
    public final double latitude;
    public final double longitude;
    public final double accuracy;
    public final Double altitude;
    public final Double speed;
    public final Double bearing;
    public final String capturedAt;

    Location(JSONObject json) throws JSONException {
      clientLocationId = json.getString("clientLocationId");
      latitude = json.getDouble("latitude");
      longitude = json.getDouble("longitude");
      accuracy = json.getDouble("accuracy");
      altitude = optionalDouble(json, "altitude");
      speed = optionalDouble(json, "speed");
      bearing = optionalDouble(json, "bearing");
      capturedAt = json.getString("capturedAt");
    }

    private static Double optionalDouble(JSONObject json, String name) throws JSONException {
      return json.isNull(name) ? null : json.getDouble(name);
    }
  }

  private final HttpServer server;
  private volatile int versionCode;
  private final Map<String, Session> sessions = new LinkedHashMap<>();

  private BackendStub(HttpServer server, int versionCode) {
    this.server = server;
    this.versionCode = versionCode;
  }

  /** Starts the server on 127.0.0.1; port 0 takes a free port. */
  public static BackendStub start(int port, int versionCode) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    BackendStub stub = new BackendStub(server, versionCode);
    server.createContext("/", stub::handle);
    server.start();
    return stub;
  }

  /** Base URL without a trailing slash, e.g. http://127.0.0.1:40123. */
  public String baseUrl() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  /** Changes the version code that /version.json serves from now on. */
  public void setVersionCode(int versionCode) {
    this.versionCode = versionCode;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Every session started so far, in start order. */
  public synchronized List<Session> sessions() {
    return new ArrayList<>(sessions.values());
  }

  /** The session with this backend id, or null. */
  public synchronized Session session(String sessionId) {
    return sessions.get(sessionId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/version.json") && method.equals("GET")) {
        send(exchange, 200, new JSONObject().put("versionCode", versionCode));
      } else if (!method.equals("POST")) {
        send(exchange, 404, error("not found"));
      } else if (path.equals("/emergency/session/start")) {
        startSession(exchange, readJson(exchange));
      } else if (path.equals("/emergency/session/location")) {
        storeLocations(exchange, readJson(exchange));
      } else if (path.equals("/emergency/session/finish")) {
        finishSession(exchange, readJson(exchange));
      } else {
        send(exchange, 404, error("not found"));
      }
    } catch (JSONException malformed) {
      // Malformed JSON or a missing field.
      send(exchange, 400, error(malformed.getMessage()));
    } finally {
      exchange.close();
    }
  }

  private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private void startSession(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
    String clientSessionId = body.getString("clientSessionId");
    Session session = null;
    synchronized (this) {
      for (Session held : sessions.values()) {
        if (held.clientSessionId.equals(clientSessionId)) {
          session = held;
        }
      }
      if (session == null) {
        session = new Session(
            UUID.randomUUID().toString(),
            clientSessionId,
            body.getString("driverId"),
            body.getString("deviceId"),
            body.getString("startedAt"),
            UUID.randomUUID().toString().replace("-", ""),
            Instant.now().plus(TOKEN_LIFETIME).toString());
        sessions.put(session.sessionId, session);
      }
    }
    send(exchange, 201, new JSONObject()
        .put("sessionId", session.sessionId)
        .put("accessToken", session.accessToken)
        .put("expiresAt", session.expiresAt));
  }

  private void storeLocations(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
    Session session = session(body.getString("sessionId"));
    if (session == null) {
      send(exchange, 404, error("unknown session"));
      return;
    }
    JSONArray array = body.getJSONArray("locations");
    List<Location> batch = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      batch.add(new Location(array.getJSONObject(i)));
    }
    synchronized (session) {
      session.locations.addAll(batch);
    }
    send(exchange, 200, new JSONObject().put("sessionId", session.sessionId).put("received", batch.size()));
  }

  private void finishSession(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
    Session session = session(body.getString("sessionId"));
    if (session == null) {
      send(exchange, 404, error("unknown session"));
      return;
    }
    String finishedAt = body.getString("finishedAt");
    synchronized (session) {
      if (session.finishedAt == null) {
        session.finishedAt = finishedAt;
      }
    }
    send(exchange, 200, new JSONObject().put("sessionId", session.sessionId).put("finishedAt", session.finishedAt()));
  }

  private static JSONObject error(String message) {
    try {
      return new JSONObject().put("error", String.valueOf(message));
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Runs the stub until the process is stopped: args are [port (0 = free)] [versionCode]. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    int versionCode = args.length > 1 ? Integer.parseInt(args[1]) : 1;
    BackendStub stub = start(port, versionCode);
    Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    System.out.println("BackendStub listening on " + stub.baseUrl());
    System.out.flush();
    new CountDownLatch(1).await();
  }
}
