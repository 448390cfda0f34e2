/*
 * Sends a list of REST requests to the server as one binary batch POST and returns one Response
 * per member of the reply. handleBatchRequest converts each Request to an HttpRequest and writes
 * them as members of a BinaryBatchWriter stream. It then posts the bytes through RestWorker to the
 * binarybatch path under the base URL and blocks on lock. The callback reads the reply back member
 * by member with BinaryBatchReader. It stores the converted responses in the shared responses
 * field, then notifies the waiting caller.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchReader;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchWriter;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpResponse;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberInputStream;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberOutputStream;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.BasicHttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.BasicHttpResponse;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.Header;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.HttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.HttpResponse;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestClientCallback;
import oracle.cloud.mobile.sync.internal.rest.RestMethodType;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.utils.IOUtils;

import org.json.JSONException;

public class BinaryBatchClient {
  private final String TAG = BinaryBatchClient.class.getName();
  private final String URL_BINARY_BATCH = "mobile/platform/sync/binarybatch";
  private final Object lock = new Object();
  /**
   * Written by the callback thread in handleResponse and read by the caller after wait returns. It
   * is reset to null at the start of each batch, so a failed batch returns null rather than an
   * earlier result.
   */
  private List<Response> responses;
  private String baseUrl;

  public BinaryBatchClient(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public List<Response> handleBatchRequest(List<Request> requests) {
    responses = null;
    try {
      String targetURL = baseUrl;
      // Adds a slash only when the base lacks one: a base of x/ or x both give
      // x/mobile/platform/sync/binarybatch.
      if (baseUrl.endsWith("/")) {
        targetURL += URL_BINARY_BATCH;
      } else {
        targetURL += "/" + URL_BINARY_BATCH;
      }
      // Order is kept through conversion and serialization, so the n-th member of the batch stream
      // is the n-th request.
      List<HttpRequest> requestList = parseRequests(requests);
      byte[] data = serialize(requestList);
      Request request = buildRequest(targetURL, data);
      // Released by notifyAll in the callback, which runs only after handleResponse has set
      // responses. The request starts under the lock, so the callback can't notify before the
      // wait.
      synchronized (lock) {
        RestWorker.getWorker().execute(request);
        lock.wait();
      }
    } catch (Exception e) {
      // Errors are printed, and the method returns null.
      e.printStackTrace();
    }
    // Stays null when the batch status is not 200 or its body can't be parsed.
    return responses;
  }

  // Convert a List of HttpRequest objects to a Binary Batch stream
  private byte[] serialize(List<HttpRequest> messages) throws IOException, URISyntaxException {
    ByteArrayOutputStream baos = null;
    BinaryBatchWriter bbw = null;
    try {
      baos = new ByteArrayOutputStream();
      bbw = new BinaryBatchWriter(baos);

      // Each message gets its own member stream, which is written and closed before the next
      // member is opened.
      for (HttpRequest message : messages) {
        MemberOutputStream mos = bbw.next();
        BinaryHttpRequest req = convertRequest(message);
        MemberOutputStream.writeHttpRequest(mos, req);
        close(mos);
      }
      // The bytes are taken only after every member has been written.
      return baos.toByteArray();
    } finally {
      close(baos);
    }
  }

  // Read the values from the Binary Batch format and convert the responses into a List of
  // HttpResponse objects
  private List<HttpResponse> deserialize(InputStream inputStream)
      throws IOException, ClassNotFoundException {
    BinaryBatchReader bbr = null;
    List<HttpResponse> list = new ArrayList<HttpResponse>();
    try {
      bbr = new BinaryBatchReader(inputStream);
      // The loop ends only when reading a member throws EOFException, which marks the end of the
      // batch. Other exceptions propagate after the input stream is closed.
      while (true) {
        MemberInputStream mis = bbr.next();
        BinaryHttpResponse response = MemberInputStream.readHttpResponse(mis);
        list.add(convertResponse(response));
      }
    } catch (EOFException e) {
      // expected case, continue.
    } finally {
      close(inputStream);
    }
    return list;
  }

  /**
   * Keeps the status code, wraps the body bytes in a ByteArrayInputStream (null when there is no
   * body) and copies every header.
   */
  private BasicHttpResponse convertResponse(BinaryHttpResponse response) {
    BasicHttpResponse basicResponse;
    if (response.getBody() == null) {
      basicResponse = new BasicHttpResponse(response.getCode(), null);
    } else {
      basicResponse =
          new BasicHttpResponse(response.getCode(), new ByteArrayInputStream(response.getBody()));
    }
    Iterator<Entry<String, String>> itr = response.getHeaders().entrySet().iterator();
    while (itr.hasNext()) {
      Entry<String, String> header = itr.next();
      basicResponse.addHeader(header.getKey(), header.getValue());
    }
    return basicResponse;
  }

  /**
   * Converts in order. An element that parseRequest could not build is stored as null.
   */
  private List<HttpRequest> parseRequests(List<Request> requests) throws Exception {
    List<HttpRequest> httpRequests = new ArrayList<HttpRequest>();
    for (Request request : requests) {
      httpRequests.add(parseRequest(request));
    }
    return httpRequests;
  }

  /**
   * Builds a BasicHttpRequest from the verb of the method type and the URI text, copies every
   * header and attaches the body stream. With HTTP logging on it also logs URL, method, headers
   * and body. A URI, JSON or IO exception is printed and null is returned.
   */
  private HttpRequest parseRequest(Request request) {
    try {
      HttpRequest ret =
          new BasicHttpRequest(
              RestMethodType.getVerbFromType(request.getMethod()),
              request.getRequestUri().toString());

      Iterator<Entry<String, String>> itr = request.getHeaders().entrySet().iterator();
      while (itr.hasNext()) {
        Entry<String, String> header = itr.next();
        ret.addHeader(header.getKey(), header.getValue());
      }

      if (Logger.isHTTPLogEnabled()) {
        Logger.info(TAG, ret.getUrl().toString());
        Logger.info(TAG, ret.getMethod().toString());
        Logger.info(TAG, request.getHeaders().toString());
        if (request.getBody() != null) {
          try {
            Logger.info(TAG, IOUtils.toString(request.getBody()));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      ret.setBody(request.getBody());
      return ret;
    } catch (URISyntaxException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Both branches build an HTTP/1.1 BinaryHttpRequest. A body stream is read fully into bytes
   * first, and a missing body stays null.
   */
  private BinaryHttpRequest convertRequest(HttpRequest request) throws IOException {
    if (request.getBody() == null) {
      return new BinaryHttpRequest(
          request.getMethod(),
          request.getUrl(),
          convertHeaders(request.getAllHeaders()),
          null,
          "HTTP/1.1");
    } else {
      return new BinaryHttpRequest(
          request.getMethod(),
          request.getUrl(),
          convertHeaders(request.getAllHeaders()),
          toByteArray(request.getBody()),
          "HTTP/1.1");
    }
  }

  /**
   * Keyed by header name in a HashMap, so if a name repeats the last value wins and only one value
   * per name reaches the batch.
   */
  private Map<String, String> convertHeaders(Header[] headers) {
    Map<String, String> map = new HashMap<String, String>();
    for (Header header : headers) {
      map.put(header.getName(), header.getValue());
    }
    return map;
  }

  /**
   * Wraps the serialized batch in a POST to targetURL with an octet-stream content type,
   * data.length passed with the stream, and a callback that parses the reply and wakes the caller.
   */
  private Request buildRequest(String targetURL, byte[] data)
      throws URISyntaxException, UnsupportedEncodingException {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("content-type", "application/octet-stream"); // set content-type to be a binary
                                                            // stream
    InputStream stream = null;
    try {
      stream = new ByteArrayInputStream(data);
      return new Request(
          RestMethodType.POST,
          new URI(targetURL),
          headers,
          stream,
          data.length,
          buildRestClientCallback(),
          true,
          0L);
    } finally {
      close(stream);
    }
  }

  /**
   * Each call returns a new callback, but every callback shares this client's lock and responses
   * field.
   */
  private RestClientCallback buildRestClientCallback() {
    return new RestClientCallback() {

      @Override
      public void onComplete(Response response) throws Exception {
        // Must run before notifyAll so the waiting thread sees the parsed responses. The waiting
        // thread is released even when parsing fails.
        try {
          handleResponse(response);
        } finally {
          synchronized (lock) {
            lock.notifyAll();
          }
        }
      }
    };
  }

  /**
   * Runs on the thread that completes the REST call. A parsing exception propagates to onComplete,
   * which still notifies the waiter, so the caller then gets null.
   */
  private void handleResponse(Response response) throws IOException, ClassNotFoundException {
    if (Logger.isHTTPLogEnabled()) {
      Logger.info(TAG, "Batch response status is " + response.getStatus());
    }
    // Only 200 is treated as success. Any other status is logged, and responses stays null.
    if (response.getStatus() != 200) {
      Logger.error(TAG, "Batch response status is " + response.getStatus());
      return;
    }
    byte[] body = response.getResponseData();
    if (Logger.isHTTPLogEnabled()) {
      // new String(body) decodes with the platform default charset and is used only for the log
      // line.
      Logger.info(TAG, new String(body));
    }
    responses = parseResponses(body);
  }

  /**
   * Returns responses in the order their members appear in the body. The local list shadows the
   * field, which handleResponse assigns from the return value.
   */
  private List<Response> parseResponses(byte[] body) throws IOException, ClassNotFoundException {
    List<Response> responses = new ArrayList<Response>();
    ByteArrayInputStream bais = null;
    try {
      bais = new ByteArrayInputStream(body);
      List<HttpResponse> httpResponses = deserialize(bais);
      for (HttpResponse httpResponse : httpResponses) {
        responses.add(parseResponse(httpResponse));
      }
      return responses;
    } finally {
      close(bais);
    }
  }

  /**
   * A missing body becomes an empty array through toByteArray, not null.
   */
  private Response parseResponse(HttpResponse httpResponse) throws IOException {
    return new Response(
        null,
        httpResponse.getStatus(),
        parseResponseHeaders(httpResponse),
        parseResponseBody(httpResponse));
  }

  private Map<String, String> parseResponseHeaders(HttpResponse httpResponse) {
    Map<String, String> map = new HashMap<String, String>();
    for (Header header : httpResponse.getAllHeaders()) {
      map.put(header.getName(), header.getValue());
    }
    return map;
  }

  private byte[] parseResponseBody(HttpResponse httpResponse) throws IOException {
    return toByteArray(httpResponse.getBody());
  }

  // convert InputStream to byte[]
  private byte[] toByteArray(InputStream inputStream) {
    // A null stream gives an empty array rather than null.
    if (inputStream == null) {
      return new byte[0];
    }
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // Copies in 2048-byte chunks until read returns -1. An IOException is printed, and the bytes
    // read before it are returned. The stream is not closed here.
    byte[] buff = new byte[2048];
    int bytesRead;
    try {
      while ((bytesRead = inputStream.read(buff)) != -1) {
        outputStream.write(buff, 0, bytesRead);
      }
      outputStream.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return outputStream.toByteArray();
  }

  // simple function to close Streams which can be null
  private void close(Closeable c) {
    // stream was not opened, do not attempt to close
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException e) {
      // ignore, the stream is closed either way.
    }
  }
}
