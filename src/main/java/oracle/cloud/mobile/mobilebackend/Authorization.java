package oracle.cloud.mobile.mobilebackend;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in headers (Authorization and the social ones) that the app fills after its own
 * sign-in; the sign-in service itself is outside this library.
 */
public class Authorization {
  private final Map<String, String> headers = new HashMap<String, String>();

  /** The live header map. */
  public Map<String, String> getHTTPHeaders() {
    return headers;
  }
}
