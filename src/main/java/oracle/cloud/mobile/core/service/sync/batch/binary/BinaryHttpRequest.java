package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.net.URI;
import java.util.Map;

/** An HTTP request as stored in a binary batch member. */
public class BinaryHttpRequest {
  private final String method;
  private final URI url;
  private final Map<String, String> headers;
  private final byte[] body;
  final String protocol;

  /** {@code body} is null when the request has none. */
  public BinaryHttpRequest(
      String method, URI url, Map<String, String> headers, byte[] body, String protocol) {
    this.method = method;
    this.url = url;
    this.headers = headers;
    this.body = body;
    this.protocol = protocol;
  }

  public String getMethod() {
    return method;
  }

  public URI getUrl() {
    return url;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getBody() {
    return body;
  }
}
