package oracle.cloud.mobile.sync.internal.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * One HTTP request for RestWorker. The body is marked when given and reset on each getBody, so
 * that every reader gets it whole.
 */
public class Request {
  private final int method;
  private final URI requestUri;
  private final Map<String, String> headers;
  private final InputStream body;
  private final RestClientCallback callback;
  private final boolean backendHeaders;
  private final long timeoutMillis;

  /** The length is not kept: RestWorker sends the body as it reads it. */
  public Request(int method, URI requestUri, Map<String, String> headers, InputStream body,
      long length, RestClientCallback callback, boolean backendHeaders, long timeoutMillis) {
    this.method = method;
    this.requestUri = requestUri;
    this.headers = headers;
    this.body = body;
    this.callback = callback;
    this.backendHeaders = backendHeaders;
    this.timeoutMillis = timeoutMillis;
    if (body != null && body.markSupported()) {
      body.mark(Integer.MAX_VALUE);
    }
  }

  public int getMethod() {
    return method;
  }

  public URI getRequestUri() {
    return requestUri;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public InputStream getBody() throws IOException {
    if (body != null && body.markSupported()) {
      body.reset();
    }
    return body;
  }

  public RestClientCallback getCallback() {
    return callback;
  }

  public boolean isBackendHeaders() {
    return backendHeaders;
  }

  public long getTimeoutMillis() {
    return timeoutMillis;
  }
}
