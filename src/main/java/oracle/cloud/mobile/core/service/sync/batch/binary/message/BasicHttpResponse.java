/*
 * Holds a status, a body stream and headers. Status and body are fixed at construction, while
 * headers can still be added through addHeader, which HttpResponse itself doesn't declare.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Plain {@link HttpResponse}; the body may be null, headers are kept in the order added. */
public class BasicHttpResponse implements HttpResponse {
  private final int status;
  private final InputStream body;
  private final List<Header> headers = new ArrayList<Header>();

  public BasicHttpResponse(int status, InputStream body) {
    this.status = status;
    this.body = body;
  }

  public void addHeader(String name, String value) {
    headers.add(new Header(name, value));
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public Header[] getAllHeaders() {
    // Each call gives a fresh array snapshot of the headers.
    return headers.toArray(new Header[0]);
  }

  @Override
  public InputStream getBody() {
    return body;
  }
}
