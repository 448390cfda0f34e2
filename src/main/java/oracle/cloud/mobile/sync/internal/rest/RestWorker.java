/*
 * execute queues complete on the pool, complete calls send, and then the callback runs on that
 * same pool thread, never on the caller's thread. send copies the Request into a JDK HttpRequest,
 * adds backend headers from the shared static handler when the request asks for them, and turns
 * the HttpResponse back into a Response. The pool also serves as the HttpClient's executor, so
 * both the request work and the client's internal tasks share these threads.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.internal.concrete.MCSHeaderHandler;

/**
 * Sends Requests over HTTP, each on a thread of its own, and hands the Response to the request's
 * callback. A server that can't be reached gives status 0 and no body. Requests flagged for the
 * backend get its sign-in and ID headers from the MCSHeaderHandler of the started backend.
 */
public class RestWorker {
  private static final String TAG = RestWorker.class.getName();
  private static final RestWorker WORKER = new RestWorker();
  // HttpClient sets these itself and refuses them from the caller.
  private static final Set<String> RESTRICTED =
      Set.of("connection", "content-length", "expect", "host", "upgrade");
  private static volatile MCSHeaderHandler headerHandler;

  /**
   * Daemon threads keep pending requests from holding the JVM open at exit.
   */
  private final ExecutorService executor =
      Executors.newCachedThreadPool(
          runnable -> {
            Thread thread = new Thread(runnable, "RestWorker");
            thread.setDaemon(true);
            return thread;
          });
  private final HttpClient client =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).executor(executor).build();

  public static RestWorker getWorker() {
    return WORKER;
  }

  public static void setHeaderHandler(MCSHeaderHandler handler) {
    headerHandler = handler;
  }

  public void execute(Request request) {
    executor.execute(() -> complete(request));
  }

  /**
   * A failed send and a failed callback are both logged and swallowed. A null callback throws
   * NullPointerException, which is also caught and logged here.
   */
  private void complete(Request request) {
    Response response;
    try {
      response = send(request);
    } catch (Exception e) {
      Logger.error(TAG, "Cannot reach " + request.getRequestUri() + ": " + e);
      response = new Response(request, 0, new TreeMap<String, String>(), null);
    }
    try {
      request.getCallback().onComplete(response);
    } catch (Exception e) {
      Logger.error(TAG, "Request callback failed", e);
    }
  }

  /**
   * getBody resets a marked stream before readAllBytes consumes it, so sending the same Request
   * again still carries the whole body.
   */
  private Response send(Request request) throws Exception {
    String verb = RestMethodType.getVerbFromType(request.getMethod());
    InputStream body = request.getBody();
    HttpRequest.Builder builder =
        HttpRequest.newBuilder(request.getRequestUri())
            .method(
                verb,
                body == null
                    ? BodyPublishers.noBody()
                    : BodyPublishers.ofByteArray(body.readAllBytes()));
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
      // Null values are skipped, and names are compared in lower case. For example,
      // "Content-Length" is dropped because HttpClient works it out from the byte array.
      if (header.getValue() != null && !RESTRICTED.contains(header.getKey().toLowerCase())) {
        builder.header(header.getKey(), header.getValue());
      }
    }
    // Reading the volatile field once means a setHeaderHandler call on another thread cannot swap
    // the handler between the null check and its use.
    MCSHeaderHandler handler = headerHandler;
    if (request.isBackendHeaders() && handler != null) {
      addHeader(builder, "Authorization", handler.getOAuthToken());
      addHeader(builder, "Oracle-Mobile-Social-Identity-Provider", handler.getSocialIdentityProvider());
      addHeader(builder, "Oracle-Mobile-Social-Access-Token", handler.getSocialAcessToken());
      addHeader(builder, "Oracle-Mobile-Backend-ID", handler.getMBEID());
    }
    // A timeout of zero or less sets none, so the request waits as long as the client allows.
    if (request.getTimeoutMillis() > 0) {
      builder.timeout(Duration.ofMillis(request.getTimeoutMillis()));
    }
    HttpResponse<byte[]> answer =
        client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    if (Logger.isHTTPLogEnabled()) {
      Logger.info(TAG, verb + " " + request.getRequestUri() + " -> " + answer.statusCode());
    }
    // Lookups ignore case, so "Content-Type" matches whatever case the server sent. Only the last
    // value of a repeated header is kept.
    Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    answer.headers().map().forEach((name, values) -> headers.put(name, values.get(values.size() - 1)));
    return new Response(request, answer.statusCode(), headers, answer.body());
  }

  /**
   * HttpRequest.Builder.header rejects a null value, so credentials the handler lacks are left out
   * instead of failing the request.
   */
  private static void addHeader(HttpRequest.Builder builder, String name, String value) {
    if (value != null) {
      builder.header(name, value);
    }
  }
}
