/*
 * Holds a request's method, URL, headers and optional body for a batch. The URL string is parsed
 * at construction, so a malformed one fails there with URISyntaxException.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Plain {@link HttpRequest}; headers are kept in the order they were added. */
public class BasicHttpRequest implements HttpRequest {
  private final String method;
  private final URI url;
  /**
   * A list, so repeated header names stay as separate entries.
   */
  private final List<Header> headers = new ArrayList<Header>();
  private InputStream body;

  public BasicHttpRequest(String method, String url) throws URISyntaxException {
    this.method = method;
    this.url = new URI(url);
  }

  @Override
  public String getMethod() {
    return method;
  }

  @Override
  public URI getUrl() {
    return url;
  }

  @Override
  public void addHeader(String name, String value) {
    headers.add(new Header(name, value));
  }

  @Override
  public Header[] getAllHeaders() {
    // Returns a new array on each call; changing it leaves the request's headers unchanged.
    return headers.toArray(new Header[0]);
  }

  @Override
  public InputStream getBody() {
    return body;
  }

  @Override
  public void setBody(InputStream body) {
    this.body = body;
  }
}
