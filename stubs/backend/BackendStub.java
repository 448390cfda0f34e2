/*
 * Serves each request through answer, the single synchronized store logic that handle calls for
 * plain requests and runBatch calls once per batch member. Only plain HTTP requests update
 * lastRequestHeaders, and the ETag counter is static, so ETags keep rising across instances and
 * restarts.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchReader;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchWriter;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpResponse;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberInputStream;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberOutputStream;

/**
 * Test stand-in for the mobile backend, which can't be had here: a loopback HTTP server that
 * keeps what is written to each path (with ETag, Content-Type and Last-Modified), serves and
 * deletes it, honours If-Match, and runs binary batches posted to
 * /mobile/platform/sync/binarybatch through the same logic. The store outlives {@link #stop()}.
 */
public class BackendStub {
  private static final String BATCH_PATH = "/mobile/platform/sync/binarybatch";
  private static final DateTimeFormatter HTTP_DATE =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
          .withZone(ZoneOffset.UTC);
  private static final AtomicLong ETAGS = new AtomicLong();
  private final Map<String, Resource> store = new HashMap<>();
  private volatile Map<String, String> lastRequestHeaders = headerMap();
  private volatile HttpServer server;
  private volatile int port;

  private record Resource(byte[] data, String type, String etag, String modified) {}

  public BackendStub(int port) {
    this.port = port;
  }

  public static void main(String[] args) throws IOException {
    BackendStub stub = new BackendStub(Integer.parseInt(args[0]));
    stub.start();
    System.out.println(stub.getBaseUrl());
  }

  /** Starts serving; port 0 picks a free port on the first start, reused by later starts. */
  public void start() throws IOException {
    HttpServer s =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", this::handle);
    s.start();
    port = s.getAddress().getPort();
    server = s;
  }

  public void stop() {
    HttpServer s = server;
    server = null;
    if (s != null) {
      s.stop(0);
    }
  }

  public int getPort() {
    return port;
  }

  public String getBaseUrl() {
    String host = InetAddress.getLoopbackAddress().getHostAddress();
    return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
  }

  /** Headers of the last HTTP request received, first value per name, case-insensitive. */
  public Map<String, String> getLastRequestHeaders() {
    return lastRequestHeaders;
  }

  /** The per-request logic shared by direct requests and batch members. */
  public synchronized BinaryHttpResponse answer(
      String method, String path, Map<String, String> headers, byte[] body) {
    Map<String, String> h = headerMap();
    if (headers != null) {
      h.putAll(headers);
    }
    String m = method.toUpperCase(Locale.ROOT);
    Resource cur = store.get(path);
    String ifMatch = h.get("If-Match");
    if (ifMatch != null && (m.equals("PUT") || m.equals("PATCH") || m.equals("DELETE"))
        && (cur == null || !ifMatch.equals(cur.etag()))) {
      return status(412);
    }
    return switch (m) {
      case "PUT", "POST", "PATCH" -> {
        Resource res = new Resource(body == null ? new byte[0] : body, h.get("Content-Type"),
            "\"" + ETAGS.incrementAndGet() + "\"", HTTP_DATE.format(Instant.now()));
        store.put(path, res);
        yield withResource(cur == null ? 201 : 200, res);
      }
      case "GET" -> cur == null ? status(404) : withResource(200, cur);
      case "DELETE" -> status(store.remove(path) == null ? 404 : 204);
      default -> status(405);
    };
  }

  private static BinaryHttpResponse status(int code) {
    return new BinaryHttpResponse(code, new LinkedHashMap<>(), null);
  }

  private static BinaryHttpResponse withResource(int code, Resource res) {
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("ETag", res.etag());
    headers.put("Last-Modified", res.modified());
    if (res.type() != null) {
      headers.put("Content-Type", res.type());
    }
    return new BinaryHttpResponse(code, headers, res.data());
  }

  private BinaryHttpResponse runBatch(byte[] body) {
    BinaryBatchReader reader = new BinaryBatchReader(new ByteArrayInputStream(body));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BinaryBatchWriter writer = new BinaryBatchWriter(out);
    try {
      while (true) {
        MemberInputStream member;
        try {
          member = reader.next();
        } catch (EOFException e) {
          break;
        }
        BinaryHttpRequest req = MemberInputStream.readHttpRequest(member);
        MemberOutputStream mos = writer.next();
        MemberOutputStream.writeHttpResponse(mos,
            answer(req.getMethod(), req.getUrl().getPath(), req.getHeaders(), req.getBody()));
        mos.close();
      }
    } catch (IOException | RuntimeException e) {
      return status(400);
    }
    return new BinaryHttpResponse(
        200, Map.of("Content-Type", "application/octet-stream"), out.toByteArray());
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      Map<String, String> headers = headerMap();
      ex.getRequestHeaders().forEach((k, v) -> headers.putIfAbsent(k, v.isEmpty() ? "" : v.get(0)));
      lastRequestHeaders = headers;
      byte[] body = ex.getRequestBody().readAllBytes();
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      BinaryHttpResponse res = method.equals("POST") && path.equals(BATCH_PATH)
          ? runBatch(body) : answer(method, path, headers, body);
      res.getHeaders().forEach(ex.getResponseHeaders()::add);
      byte[] out = res.getBody();
      boolean empty = out == null || out.length == 0;
      ex.sendResponseHeaders(res.getCode(), empty ? -1 : out.length);
      if (!empty) {
        ex.getResponseBody().write(out);
      }
    }
  }

  private static Map<String, String> headerMap() {
    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }
}
