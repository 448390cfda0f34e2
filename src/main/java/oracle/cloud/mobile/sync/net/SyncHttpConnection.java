/*
 * Serves an HttpConnection-style request through the synchronizer worker instead of a socket,
 * parking the caller until a synchronizer callback supplies status, headers and body. In SETUP the
 * method and request headers may be set. The first call that needs the response (a header getter,
 * getResponseCode, openInputStream or close) runs prepareResponse, which builds a SyncPolicy from
 * X-Sync-* request headers, switches to CONNECTED and dispatches through the inner SyncClientCall.
 * For POST, PUT and PATCH, openOutputStream first waits for a body stream from the synchronizer.
 * Callbacks fill a lazily created HttpResponse and the inputStream field; once close() sets
 * CLOSED, response reads and setters throw.
 */
package oracle.cloud.mobile.sync.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.SynchronizerRequestCallback;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * HttpConnection implementation whose requests are served through the synchronizer.
 *
 * @hide
 */
public class SyncHttpConnection implements HttpConnection {
  private static final String TAG = "SyncHttpConnection";

  // Internal states
  private static enum Status {SETUP, CONNECTED, CLOSED}

  // HttpURLConnection parameters
  private String requestMethod = "GET"; // Default is GET
  /**
   * The URL string handed to the synchronizer as the object path; urlObject, parsed from it in the
   * constructor, answers the host, port, protocol and other URL getters and selects the per-URL
   * SyncPolicy.
   */
  private String url;
  private URL urlObject;
  /**
   * Request headers set in SETUP; getPolicy reads them for X-Sync-* overrides and every
   * synchronizer call receives this map, after prepareResponse has removed the refresh headers.
   */
  private Map requestHeaders = new HashMap();
  /**
   * Null until a callback writes a response; getSyncHttpResponse creates it on the first write,
   * with status 500.
   */
  private HttpResponse syncResponse;
  /**
   * Response body stream supplied by the callbacks; openInputStream returns this field rather than
   * the response entity, and close() closes it.
   */
  private InputStream inputStream;
  private OutputStream outputStream;
  /**
   * SETUP until prepareResponse runs, then CONNECTED; close() sets CLOSED. The setters only accept
   * changes in SETUP.
   */
  private Status status;
  /**
   * Once true, setRequestMethod and setRequestProperty drop new values, because the body request
   * has already been issued with the current method and headers.
   */
  private boolean outputStreamOpened;

  /**
   * Constructor of SyncHttpConnection.
   *
   * @param url - the url
   * @throws MalformedURLException  if url cannot be translated into a URL object
   * @throws IllegalArgumentException if url is null
   */
  public SyncHttpConnection(String url)
      throws MalformedURLException {
    if (url == null) {
      throw new IllegalArgumentException("url must not be null");
    }

    // Parsing here rejects a malformed url at construction, before any synchronizer call is made.
    urlObject = new URL(url);
    this.status = Status.SETUP;
    syncResponse = null;
    this.url = url;
  }

  /**
   * Not implemented.
   */
  @Override
  public void connect() {
    throw new RuntimeException("Not implemented");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("WeakerAccess")
  public long getDate() {
    prepareResponse();

    // A missing or unparseable Date header makes getHeaderFieldDate return -1, which is reported
    // as 0.
    long date = getHeaderFieldDate("date", -1);
    if (date == -1) {
      return 0;
    }

    return date;
  }

  /**
   * Always returns 0.
   *
   * @return 0;
   */
  @Override
  public long getExpiration() {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFile() {
    return urlObject.getFile();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHeaderField(String name) {
    prepareResponse();
    // Only the last header with this name counts: a header added twice with values a and b gives
    // b. In a synchronous call, prepareResponse waits for a success or error callback, and each of
    // those sets a status code and so creates syncResponse.
    Header header = syncResponse.getLastHeader(name);

    if (header == null) {
      return null;
    }

    return header.getValue();
  }

  /**
   * Not implemented.
   */
  @Override
  public String getHeaderField(int index) {
    throw new RuntimeException("Not implemented");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getHeaderFieldInt(String name, int def) {
    String stringValue = getHeaderField(name);
    int value;
    if (stringValue == null) {
      return def;
    }

    try {
      // Example: "1024" gives 1024, while "abc" or a number outside the int range is logged and
      // def is returned.
      value = Integer.parseInt(stringValue);
    } catch (Exception e) {
      String err = "Cannot parse " + stringValue + " as integer";
      Logger.error(TAG, err);
      return def;
    }

    return value;
  }

  /**
   * Not implemented.
   */
  @Override
  public String getHeaderFieldKey(int index) {
    throw new RuntimeException("Not implemented");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getHeaderFieldDate(String name, long def) {
    String stringValue = getHeaderField(name);
    long value;

    if (stringValue == null) {
      return def;
    }

    try {
      // getServerTime expects the HTTP date form (day name, day, month, year, time, zone); any
      // text that does not parse is logged and def is returned.
      Date serverTime = getServerTime(stringValue);
      value = serverTime.getTime();

    } catch (Exception e) {
      String err = "Cannot parse " + stringValue + " as integer";
      Logger.error(TAG, err);
      return def;
    }

    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHost() {
    return urlObject.getHost();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified() {
    prepareResponse();
    // As in getDate, a missing or unreadable Last-Modified header comes back as -1 and is reported
    // as 0.
    long date = getHeaderFieldDate("last-modified", -1);
    if (date == -1) {
      return 0;
    }

    return date;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPort() {
    return urlObject.getPort();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProtocol() {
    return urlObject.getProtocol();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQuery() {
    return urlObject.getQuery();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRef() {
    return urlObject.getRef();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getResponseCode() throws IOException {
    prepareResponse();
    // onError reports codes below 400 as 500, a success callback with code 0 appears as 200, and
    // other codes pass through unchanged.
    return syncResponse.getStatusLine().getStatusCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRequestProperty(String key) {
    // Reads only the local map, so it never triggers the request and works in any state.
    return (String) requestHeaders.get(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getURL() {
    return this.url;
  }

  /**
   * Not implemented.
   */
  @Override
  public void disconnect() {
    throw new RuntimeException("Not implemented");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRequestMethod() {
    return this.requestMethod;
  }

  /**
   * Not supported; always throws.
   */
  @Override
  @SuppressWarnings("WeakerAccess")
  public String getResponseMessage() throws IOException {
    // The request is still dispatched before the throw, so the response is ready for later calls.
    prepareResponse();
    String err = "SyncConnection.getResponseMessage() should never be called in this version";
    Logger.error(TAG, err);
    throw new RuntimeException(err);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRequestMethod(String method) {
    // Only SETUP falls through; CLOSED and CONNECTED both log and throw.
    switch (status) {
      case CLOSED:
        // closed connection
        String err = "IO operations can not be invoked if the connection is closed";
        Logger.error(TAG, err);
        throw new RuntimeException(err);

      case CONNECTED:
        // actually connected
        err = "Can not set request method once connected";
        Logger.error(TAG, err);
        throw new RuntimeException(err);

      default:
        break;
    }

    // After openOutputStream the method is fixed, because the body request was already started
    // with it; the new value is dropped without error.
    if (!this.outputStreamOpened) {
      this.requestMethod = method;
    }
  }

  /**
   * Not implemented.
   */
  @Override
  public boolean usingProxy() {
    throw new RuntimeException("Not implemented");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRequestProperty(String key, String value) {
    switch (status) {
      case CLOSED:
        // closed connection
        String err = "IO operations can not be invoked if the connection is closed";
        Logger.error(TAG, err);
        throw new RuntimeException(err);

      case CONNECTED:
        // actually connected
        err = "Can not set request method once connected";
        Logger.error(TAG, err);
        throw new RuntimeException(err);

      default:
        break;
    }

    // Headers set after openOutputStream are ignored because the synchronizer already has
    // requestHeaders for the body request. A key set twice before that keeps the later value.
    if (!this.outputStreamOpened) {
      requestHeaders.put(key, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return getHeaderField("content-type");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLength() {
    // getHeaderFieldInt automatically prepares the response
    return getHeaderFieldInt("content-Length", -1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEncoding() {
    return getHeaderField("content-encoding");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataInputStream openDataInputStream() throws IOException {
    // openInputStream runs prepareResponse first, so this waits for the response; the wrapped
    // stream is null when the callback reported no body.
    return new DataInputStream(openInputStream());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream openInputStream() throws IOException {
    prepareResponse();
    return inputStream;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataOutputStream openDataOutputStream() throws IOException {
    // For GET and DELETE the inner call hands back no body stream, so null is returned instead of
    // a wrapper.
    OutputStream outputStream = openOutputStream();
    if (outputStream == null)
      return null;
    return new DataOutputStream(outputStream);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OutputStream openOutputStream() {
    // Repeat calls return the same stream without a second synchronizer request.
    if (this.outputStreamOpened) {
      return this.outputStream;
    }

    // Blocks until the synchronizer supplies the body stream through onPopulateBodyStream.
    this.outputStream = prepareOutputStream();
    this.outputStreamOpened = true;
    return this.outputStream;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    try {
      // On an already closed connection prepareResponse throws a RuntimeException, which this
      // catch does not take; the finally block still sets CLOSED.
      prepareResponse(); // to conclude the sync call if to write PUT/POST data
      if (this.inputStream != null) {
        this.inputStream.close();
        this.inputStream = null;
      }

      if (this.outputStream != null) {
        this.outputStream.close();
        this.outputStream = null;
      }
    } catch (IOException e) {
      // ignored
    } finally {
      status = Status.CLOSED;
    }
  }

  /**
   * Not implemented.
   */
  @Override
  public Map<String, List<String>> getHeaderFields() {
    throw new RuntimeException("Not implemented");
  }

  /**
   * Protocol version of the default response that getSyncHttpResponse creates.
   */
  private static ProtocolVersion HTTPv1_1 = new ProtocolVersion("HTTP", 1, 1);

  /**
   * Created on first need and then reused, so the body-stream request from openOutputStream and
   * the result request from prepareResponse share one callback object and its outputStream field.
   */
  private SyncClientCall call;

  /**
   * When a response already exists, close() runs first to release the streams and mark CLOSED,
   * then status is forced back to CONNECTED so later reads do not throw, and the new response
   * replaces the old one.
   */
  private HttpResponse setSyncHttpResponse(HttpResponse response) {
    if (syncResponse == null) {
      syncResponse = response;

    } else {
      // A response is already present: close the current connection and take the new response.
      String err = "SyncHttpConnection already has response";
      Logger.error(TAG, err);
      close();
      this.status = Status.CONNECTED;
      syncResponse = response;
    }

    return syncResponse;
  }

  private HttpResponse getSyncHttpResponse() {
    if (syncResponse == null) {
      // 500 stays the status until a callback sets another code, and a callback that only sets the
      // code keeps the reason phrase "Internal server error" from this default.
      syncResponse = new BasicHttpResponse(HTTPv1_1, 500, "Internal server error");
    }

    return syncResponse;
  }

  ////// Update SyncHttpConnection /////////
  private void setResponseCode(int code) {
    HttpResponse response = getSyncHttpResponse();
    response.setStatusCode(code);
  }

  /**
   * A null body leaves the entity untouched; otherwise the string becomes a StringEntity in the
   * library's default charset.
   */
  private void setResponseBody(String body) {
    if (body != null) {
      HttpResponse response = getSyncHttpResponse();
      StringEntity entity;
      try {
        entity = new StringEntity(body);
        response.setEntity(entity);
      } catch (UnsupportedEncodingException e) {
        String err = e.getLocalizedMessage();
        Logger.error(TAG, err);
        throw new RuntimeException(err);
      }
    }
  }

  private void setResponseMessage(String message) {
    // The message is kept only as the entity body; no separate reason phrase is stored.
    setResponseBody(message);
  }

  private void setResponseHeaders(Map headers) {
    Set keys = headers.keySet();
    HttpResponse response = getSyncHttpResponse();
    // Example: the value "a" adds one header, while a List ["a","b"] adds two headers with the
    // same name and getHeaderField then returns "b". Any other value type fails the cast, is
    // logged and rethrown as a RuntimeException.
    for (Object k : keys) {
      String key = (String) k;
      Object v = headers.get(key);
      if (v instanceof String) {
        response.addHeader(key, (String) v);
        continue;
      }

      try {
        List<String> l = (List) v;
        for (String value : l) {
          response.addHeader(key, value);
        }
      } catch (Exception e) {
        String err = "Invalid HTTP header value " + v.toString();
        Logger.error(TAG, err);
        throw new RuntimeException(err);
      }
    }
  }

  private void setInputStream(InputStream inputStream) {
    HttpResponse response = getSyncHttpResponse();

    // The first body keeps the entity, so a StringEntity from setResponseMessage stays and a later
    // stream only logs a warning. The inputStream field is replaced either way, so openInputStream
    // sees the latest stream.
    if (response.getEntity() == null) {
      if (inputStream != null) {
        response.setEntity(new InputStreamEntity(inputStream, -1));
      } else { // input stream is null
        response.setEntity(null);
      }
    } else {
      Logger.warn(TAG, "Sync response body is already set. Further setInputStream() " +
          "is ignored.");
    }

    this.inputStream = inputStream;
  }

  private void setOutputStream(OutputStream outputStream) {
    // A stream already held is closed before it is replaced (a failure is only logged), and the
    // flag freezes the method and headers just as openOutputStream does.
    if (this.outputStream != null) {
      Logger.error(TAG, "SyncConnection outputStream already open/set");
      try {
        this.outputStream.close();
      } catch (Exception e) {
        String err = e.getLocalizedMessage();
        Logger.error(TAG, err);
      }
    }

    this.outputStream = outputStream;
    this.outputStreamOpened = true;
  }

  /**
   * Starts from the worker's policy for this URL, or a default SyncPolicy when there is none, then
   * lets each X-Sync-* request header override one field. An unlisted value leaves that field as
   * it was.
   */
  private SyncPolicy getPolicy(String method){
    SyncPolicy policy = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSyncPolicyForUrl(urlObject);
    if (null == policy) {
      policy = new SyncPolicy();
    }
    String value = null;
    if ((value = getRequestProperty("X-Sync-Fetch-Policy")) != null) {
      String fetchPolicy = value;
      // Each recognised value maps to the numeric code SyncPolicy takes. prepareResponse depends
      // on these pairings, for example "form-cache-schedule-refresh" to 105 and
      // "fetch-with-refresh" to 106.
      if (fetchPolicy.equals("from-service")) {
        policy.setFetchPolicy(101);
      } else if (fetchPolicy.equals("from-service-if-online"))  {
        policy.setFetchPolicy(102);
      } else if (fetchPolicy.equals("from-cache")) {
        policy.setFetchPolicy(100);
      } else if (fetchPolicy.equals("service-on-cache-miss")) {
        policy.setFetchPolicy(104);
      } else if (fetchPolicy.equals("service-on-cache-miss-or-expiry")) {
        policy.setFetchPolicy(103);
      } else if (fetchPolicy.equals("form-cache-schedule-refresh")) {
        policy.setFetchPolicy(105);
      } else if (fetchPolicy.equals("fetch-with-refresh")) {
        policy.setFetchPolicy(106);
      }
    }
    if ((value = getRequestProperty("X-Sync-Eviction-Policy")) != null) {
      String evictionPolicy = value;
      if (evictionPolicy.equals("evict-on-exipiry-at-startup")) {
        policy.setEvictionPolicy(300);
      } else if (evictionPolicy.equals("manual-eviction")) {
        policy.setEvictionPolicy(301);
      }
    }

    if ((value = getRequestProperty("X-Sync-Expiration-Policy")) != null) {
      String expirationPolicy = value;
      if (expirationPolicy.equals("expire-on-restart")) {
        policy.setExpirationPolicy(200);
      } else if (expirationPolicy.equals("never-expire")) {
        policy.setExpirationPolicy(201);
      } else if (expirationPolicy.equals("expire-after")) {
        // expire-after needs the duration header. Without it the expiration policy is unchanged;
        // with "3600" it becomes 202 with expireAfter 3600; a non-numeric value throws
        // NumberFormatException.
        value = getRequestProperty("X-Sync-Expire-After-Duration");
        if (value != null) {
          policy.setExpirationPolicy(202);
          policy.setExpireAfter(Integer.parseInt(value));
        }
      }
    }

    if ((value = getRequestProperty("X-Sync-Update-Policy")) != null) {
      String updatePolicy = value;
      if (updatePolicy.equals("update-if-online")) {
        policy.setUpdatePolicy(400);
      } else if (updatePolicy.equals("queue-if-offline")) {
        policy.setUpdatePolicy(401);
      }
    }

    if ((value = getRequestProperty("X-Sync-Conflict-Resolution-Policy")) != null) {
      String conflictResolutionPolicy = value;
      if (conflictResolutionPolicy.equals("client-wins")) {
        policy.setConflictResolutionPolicy(500);
      } else if (conflictResolutionPolicy.equals("preserve-conflict")) {
        policy.setConflictResolutionPolicy(501);
      } else if (conflictResolutionPolicy.equals("server-wins")) {
        policy.setConflictResolutionPolicy(502);
      }
    }

    // Only the exact lowercase "true" turns caching off.
    if (getRequestProperty("X-Sync-Dont-Cache") != null
            && getRequestProperty("X-Sync-Dont-Cache").equals("true")) {
      policy.setNoCache(true);
    }
    return policy;
  }

  /**
   * The policy is built from the headers as they stand now; header changes after the stream is
   * open are ignored.
   */
  private OutputStream prepareOutputStream() {
    String method = getRequestMethod();
    SyncPolicy policy = getPolicy(method);

    if (call == null) {
      call = new SyncClientCall();

    }

    // Also stored in the outer field, where openOutputStream stores it again and close() and
    // prepareResponse later close it.
    outputStream = call.prepareOutputStream(url, this, policy, method);
    return outputStream;
  }

  private static Date getServerTime(String dateStr)
      throws ParseException {
    // A new formatter is built for each call because SimpleDateFormat is not thread-safe; the US
    // locale and GMT match the HTTP date form with English day and month names.
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.parse(dateStr);
  }

  private void prepareResponse() {
    // Only the first call in SETUP does any work; later calls return at once while CONNECTED and
    // throw once CLOSED.
    if (this.status == Status.SETUP) {
      String method = getRequestMethod();

      // Read before the call so the result can be checked for a cache hit afterwards.
      int cacheHitCountBefore = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getCacheHitCount();

      // Refresh headers configure the worker and are removed before the request is made.
      if (null != this.getRequestProperty("X-Sync-Refresh-Policy"))
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().setUpRefreshConfig(requestHeaders);
      // setUpRefreshConfig receives the full header map, refresh headers included, before those
      // headers are removed here.
      if (null != this.getRequestProperty("X-Sync-Refresh-Policy"))
        requestHeaders.remove("X-Sync-Refresh-Policy");
      if (null != this.getRequestProperty("X-Sync-Refresh-Interval"))
        requestHeaders.remove("X-Sync-Refresh-Interval");
      // Set before dispatch, so the setters refuse changes from here on and a nested
      // prepareResponse call does nothing.
      this.status = Status.CONNECTED;

      // A body written through openOutputStream is flushed and closed before waiting for the
      // response; a close error is only logged.
      if (this.outputStreamOpened && this.outputStream != null) {
        try {
          this.outputStream.flush();
          this.outputStream.close();
        } catch (IOException e) {
          Logger.error(TAG, e.getLocalizedMessage(), e);
        }
      }

      if (call == null) {
        call = new SyncClientCall();
      }

      // The calls below each build a fresh policy, so the code swaps made for 105 and 106 leave
      // this value as read from the headers.
      int fetchPolicy = getPolicy(method).getFetchPolicy();

      // Non-GET methods use the policy as built. For GET, 105 ("form-cache-schedule-refresh") is
      // served with 100 ("from-cache") and 106 ("fetch-with-refresh") with 103
      // ("service-on-cache-miss-or-expiry"). Every branch blocks until the result arrives.
      if (!method.equals("GET") && method != null) {
        call.getResponse(url, this, getPolicy(method), method, true);
      } else if (105 == fetchPolicy) {
        SyncPolicy policy = getPolicy(method);
        //cache only should be set here.
        policy.setFetchPolicy(100);
        call.getResponse(url, this, policy, method, true);
      } else if (106 == fetchPolicy) {
        SyncPolicy policy = getPolicy(method);
        policy.setFetchPolicy(103);
        call.getResponse(url, this, policy, method, true);
      } else {
        call.getResponse(url, this, getPolicy(method), method, true);
      }

      int cacheHitCountAfter = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getCacheHitCount();

      // Starts a background refresh with 101 ("from-service"). It always runs after 105, and after
      // 106 only when the cache hit count rose during the call, e.g. from 7 to 8. The refresh is
      // not synchronous, so the caller does not wait for it.
      if ((method.equals("GET") || method == null) &&
        (105 == fetchPolicy
          || (106 == fetchPolicy &&
          cacheHitCountAfter > cacheHitCountBefore ))) {
        SyncPolicy policy = getPolicy(method);
        policy.setFetchPolicy(101);
        //async refresh from the server to update the cache.
        SyncClientCall refreshCall = new SyncClientCall();
        refreshCall.getResponse(url, this, policy, method, false);
      }
    } else if (this.status == Status.CLOSED) {
      String err = "IO operations can not be invoked if the connection is closed";
      Logger.error(TAG, err);
      throw new RuntimeException(err);
    }
  }

  /**
   * Callback bridge for one connection. Each request method hands this object to the synchronizer
   * and then parks the caller on lock until a callback sets done. Callbacks write into the
   * connection and into resource, error and outputStream. One object can serve a body-stream wait
   * followed by a result wait, so done is reset after each wake.
   */
  @SuppressWarnings("WeakerAccess")
  private class SyncClientCall extends SynchronizerRequestCallback {
    private boolean done;
    private Object lock = new Object();

    private SyncResource resource = null;
    private SyncError error = null;

    private OutputStream outputStream;
    /**
     * False only for the background refresh. Then getResponse does not wait, onSuccess closes the
     * resource stream instead of passing it on, and onError leaves the connection's response
     * alone.
     */
    private boolean isSynchronous = true;

    /**
     * The connection that results are written into; prepareOutputStream and getResponse set it
     * before calling the synchronizer.
     */
    private SyncHttpConnection connection;

    SyncClientCall() {
      this.done = false;
    }

    private Synchronizer getSynchronizer() {
      return SynchronizerWorkerManager.
          getManager().getSynchronizerWorker();
    }

    /**
     * done is checked under lock, so a callback that fires before wait() is still seen and no
     * wakeup is lost. An interrupt is printed and the wait resumes.
     */
    private void blockCurrentThread() {
      while (true) {
        synchronized (lock) {
          if (!done) {
            try {
              lock.wait();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          } else {
            this.done = false;
            break;
          }
        }
      }

      // Only error code -1 becomes an exception; other errors reach the caller as the response
      // code set in onError.
      if ((error != null) && (error.getCode() == -1)) {
        throw new SyncException(error.toString());
      }
    }

    public OutputStream prepareOutputStream(String objectPath, SyncHttpConnection conn, SyncPolicy policy, String method) {
      // GET and DELETE carry no request body, so there is nothing to wait for.
      if (method.equals("GET") || method.equals("DELETE"))
        return null;

      connection = conn;
      Synchronizer synchronizer = this.getSynchronizer();

      // Each body method passes the outer connection's requestHeaders; an unknown method throws
      // before any wait.
      if (method.equals("POST"))
        synchronizer.postResource(objectPath, requestHeaders, policy, this);
      else if (method.equals("PUT"))
        synchronizer.putResource(objectPath, requestHeaders, policy, this);
      else if (method.equals("PATCH"))
        synchronizer.patchResource(objectPath, requestHeaders, policy, this);
      else
        throw new IllegalArgumentException("Request method unknown");

      // Returns once onPopulateBodyStream has stored the stream the body is to be written to.
      blockCurrentThread();
      return outputStream;
    }

    public void getResponse(String objectPath, SyncHttpConnection conn, SyncPolicy policy, String method,
                            boolean isSynchronous) {

      connection = conn;
      Synchronizer synchronizer = this.getSynchronizer();
      this.isSynchronous = isSynchronous;

      if (null == method) { // Default is GET
        conn.setRequestMethod("GET");
      }

      // GET also passes the worker's lazy-persistence setting.
      if (method.equals("GET")) {
        synchronizer.getResource(objectPath, requestHeaders, policy,
            SynchronizerWorkerManager.
                getManager().getSynchronizerWorker().getSettings().isLazyPersistence(), this);
      } else if (method.equals("DELETE")) {
        synchronizer.deleteResource(objectPath, requestHeaders, policy, this);
      } else {
        // For a body method whose stream was never opened, the stream is requested and closed at
        // once with nothing written. If openOutputStream already ran, outputStream is set and this
        // step is skipped.
        if (null == outputStream) {
          prepareOutputStream(objectPath, conn, policy, method);
          try {
            if (null != outputStream) {
              outputStream.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      if (this.isSynchronous) {
        blockCurrentThread();
      }
    }

    private void wakeupThread() {
      // done is set under the same lock the waiter checks, then every waiter is woken.
      synchronized (lock) {
        done = true;
        lock.notifyAll();
      }
    }

    @Override
    public void onPopulateBodyStream(OutputStream outputStream) throws Exception {
      // Stored before the wake so that prepareOutputStream returns this stream.
      this.outputStream = outputStream;
      wakeupThread();
    }

    @Override
    public void onSuccess(SyncResource result, int code) {
      resource = result;

      if (0 != code) {
        connection.setResponseCode(code);
      } else {
        // A code of 0 is reported as 200, as for a message.
        connection.setResponseCode(200);
        connection.setResponseMessage(null);
      }

      //if resource is null, then set inputstream to null;

      if (resource != null) {
        // Copied so the X-Sync-* entries added below do not change the resource's own header map.
        Map headers = new HashMap(resource.getHeaders());

        if (resource.getLastSyncTime() != null) {
          // The last sync time is sent as milliseconds since the epoch, and the hit and miss
          // counts are the worker's totals when the callback runs.
          headers.put("X-Sync-Last-Sync-Time", "" + resource.getLastSyncTime().getTime());
        }
        headers.put("X-Sync-Cache-Hit-Count", String.valueOf(getSynchronizer().getCacheHitCount()));
        headers.put("X-Sync-Cache-Miss-Count", String.valueOf(getSynchronizer().getCacheMissCount()));
        connection.setResponseHeaders(headers);

        if (!this.isSynchronous) {
          // Background call: close the data stream and notify the synchronizer callback.
          try {
            // Nothing reads this stream for a background refresh, so it is closed here; failures
            // are rethrown as SyncException.
            resource.getDataStream().close();
            if (SynchronizerWorkerManager.
                getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback() != null) {
              SynchronizerWorkerManager.
                  getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback().
                  onResourceUpdatedInBackground(resource, null);
            }
          } catch (Exception e) {
            throw new SyncException(e);
          }
        } else {
          // Synchronous call: hand the data stream (or the file path) to the connection.
          try {
            connection.setInputStream(resource.getDataStream());

            // For a FILE resource, the request header X-Sync-File-Path-In-Stream swaps the body
            // for the file path bytes in the platform charset; the entity keeps the data stream
            // because it was set first.
            if (resource.getResourceType() == ResourceType.FILE) {
              FilePersistenceState persistenceState = resource.getPersistenceState();
              if (persistenceState != null) {
                String filePath = persistenceState.getFilePath();

                if (SyncHttpConnection.this.getRequestProperty("X-Sync-File-Path-In-Stream") != null) {
                  if (filePath != null) {
                    connection.setInputStream(new ByteArrayInputStream(filePath.getBytes()));
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            throw new SyncException(e);
          }
        }

      } else {
        // With no resource, the connection's body stream becomes null.
        connection.setInputStream(null);
      }
      // The waiter wakes only after the code, headers and body are in place.
      wakeupThread();
    }

    @Override
    public void onSuccess(String message, int code) {
      if (0 != code) {
        connection.setResponseCode(code);
      } else {
        connection.setResponseCode(200);
      }
      // The message is stored twice, as the entity through setResponseMessage and as a byte stream
      // for openInputStream; a null message changes neither.
      connection.setResponseMessage(message);

      if (message != null) {
        connection.setInputStream(new ByteArrayInputStream(message.getBytes()));
      }

      wakeupThread();

    }

    @Override
    public void onError(SyncError error) {
      this.error = error;
      int code = this.error.getCode();
      // Codes below 400, including -1, are reported as 500. The original error is kept so that
      // blockCurrentThread can still throw for -1. A background refresh leaves the caller's
      // response, already answered from the cache, as it is.
      if (code < 400) {
        Logger.error(TAG,"Bad Sync Error Code: " + code);
        code = 500;
      }

      // Example: a 404 becomes the status with the error message as the body, while code 0 is
      // logged and shown as 500.
      if (this.isSynchronous) {
        connection.setResponseCode(code);
        connection.setResponseMessage(null);

        if (error.getMessage() != null) {
          connection.setInputStream(new ByteArrayInputStream(error.getMessage().getBytes()));
        }
      }

      // The synchronizer callback, when set, hears of every error, foreground or background. The
      // waiter then wakes and throws if the code is -1.
      if (SynchronizerWorkerManager.
          getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback() != null) {
        SynchronizerWorkerManager.
            getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback().
            onResourceUpdatedInBackground(null, error);
      }

      wakeupThread();
    }
  }
}
