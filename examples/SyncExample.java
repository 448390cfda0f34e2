/*
 * Runs the library end to end against the backend named in a JSON config. It sets a bearer header
 * and initializes synchronization before any request. It then makes one PUT and two GETs of the
 * same note through SyncHttpConnection, printing each status, body and cache-hit header. Finally
 * it sends a PUT and a GET together through BinaryBatchClient and prints each response.
 */
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigParser;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.Synchronization;
import oracle.cloud.mobile.sync.internal.concrete.BinaryBatchClient;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestMethodType;
import oracle.cloud.mobile.sync.net.SyncHttpConnection;
import oracle.cloud.mobile.utils.IOUtils;

/**
 * Starts the library against the backend named in the config file, writes a note and reads it
 * back through SyncHttpConnection (from the service, then from the cache), and sends a batch of
 * two requests with BinaryBatchClient.
 */
public class SyncExample {
  public static void main(String[] args) throws Exception {
    // The config path comes from the first argument, else the sample file under examples.
    ConfigParser parser = new ConfigParser(args.length > 0 ? args[0] : "examples/config.json");
    MobileBackend backend = new MobileBackend(new BaseConfig(parser));
    // The token goes into the backend's live header map, and initialize hands the same backend to
    // the REST header handler.
    backend.getAuthorization().getHTTPHeaders().put("Authorization", "Bearer example-token");
    // Background reports print only their error, which is null when a refresh delivers a freshly
    // fetched entry.
    Synchronization.initialize(backend, (resource, error) -> System.out.println("background: " + error));
    String baseUrl = parser.getString("baseUrl");
    String url = baseUrl + "/mobile/custom/notes/1";

    SyncHttpConnection put = new SyncHttpConnection(url);
    put.setRequestMethod("PUT");
    put.setRequestProperty("Content-Type", "application/json");
    put.openOutputStream().write("{\"text\":\"hello\"}".getBytes(StandardCharsets.UTF_8));
    print("PUT", put);
    // The same URL is read twice with different X-Sync-Fetch-Policy values, so the printed
    // cache-hit counts can be compared.
    for (String fetchPolicy : new String[] {"from-service", "from-cache"}) {
      SyncHttpConnection get = new SyncHttpConnection(url);
      get.setRequestProperty("X-Sync-Fetch-Policy", fetchPolicy);
      print("GET " + fetchPolicy, get);
    }

    byte[] body = "{\"text\":\"batched\"}".getBytes(StandardCharsets.UTF_8);
    // Both requests have a null callback, as the worker's own batches do. The first carries the
    // body stream and its byte length; the second has no body and length 0.
    List<Request> batch =
        List.of(
            new Request(RestMethodType.PUT, URI.create(baseUrl + "/mobile/custom/notes/2"),
                Map.of("Content-Type", "application/json"), new ByteArrayInputStream(body),
                body.length, null, true, 0),
            new Request(RestMethodType.GET, URI.create(url), Map.of(), null, 0, null, true, 0));
    for (Response response : new BinaryBatchClient(baseUrl).handleBatchRequest(batch)) {
      System.out.println("batch: " + response.getStatus() + " "
          + new String(response.getResponseData(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Reads the status, the whole body and the cache-hit header, then closes the connection.
   */
  private static void print(String label, SyncHttpConnection connection) throws Exception {
    System.out.println(label + ": " + connection.getResponseCode() + " "
        + IOUtils.toString(connection.openInputStream())
        + " (cache hits " + connection.getHeaderField("X-Sync-Cache-Hit-Count") + ")");
    connection.close();
  }
}
