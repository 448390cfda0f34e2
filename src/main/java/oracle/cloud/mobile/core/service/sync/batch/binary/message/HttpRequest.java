package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;
import java.net.URI;

/** An HTTP request to be carried in a binary batch. */
public interface HttpRequest {
  String getMethod();

  URI getUrl();

  void addHeader(String name, String value);

  Header[] getAllHeaders();

  InputStream getBody();

  void setBody(InputStream body);
}
