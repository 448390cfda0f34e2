package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;

/** An HTTP response read from a binary batch. */
public interface HttpResponse {
  int getStatus();

  Header[] getAllHeaders();

  InputStream getBody();
}
