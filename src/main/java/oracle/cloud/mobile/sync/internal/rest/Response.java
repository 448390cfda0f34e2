package oracle.cloud.mobile.sync.internal.rest;

import java.util.Map;

/**
 * The answer to a Request: its status, headers and body.
 */
public class Response {
  private final int status;
  private final Map<String, String> headers;
  private final byte[] responseData;

  /** The request it answers is not kept. */
  public Response(Request request, int status, Map<String, String> headers, byte[] responseData) {
    this.status = status;
    this.headers = headers;
    this.responseData = responseData;
  }

  public int getStatus() {
    return status;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getResponseData() {
    return responseData;
  }
}
