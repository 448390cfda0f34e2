package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.util.Map;

/** An HTTP response as stored in a binary batch member. */
public class BinaryHttpResponse {
  private final int code;
  private final Map<String, String> headers;
  private final byte[] body;

  /** {@code body} is null when the response has none. */
  public BinaryHttpResponse(int code, Map<String, String> headers, byte[] body) {
    this.code = code;
    this.headers = headers;
    this.body = body;
  }

  public int getCode() {
    return code;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /** Returns the body, or null when there is none. */
  public byte[] getBody() {
    return body;
  }
}
