/*
 * Checks that BinaryBatchClient sends several Requests as one batch to the test server from
 * SyncTestBase. It must return one Response per Request, in order, or null when the batch as a
 * whole fails: a wrong endpoint, an unparseable 200 body, or an unreachable server.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import oracle.cloud.mobile.sync.internal.concrete.BinaryBatchClient;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestMethodType;
import org.junit.Test;

public class BinaryBatchClientTest extends SyncTestBase {
  /**
   * Every request is JSON-typed, asks for backend headers, has no callback and no timeout. A null
   * body becomes a null stream with length 0.
   */
  private static Request request(int method, String path, String body) {
    byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    return new Request(method, URI.create(stub.getBaseUrl() + path),
        Map.of("Content-Type", "application/json"), data == null ? null : new ByteArrayInputStream(data),
        data == null ? 0 : data.length, null, true, 0);
  }

  @Test
  public void batchRoundTrip() throws Exception {
    initialize(">"); // logHTTP is on: the batch is logged and must still carry its bodies
    // The PUT stores a body that the GET after it in the same batch reads back, and the unknown
    // path gives 404. This shows each part keeps its own status, body and headers.
    List<Response> responses = new BinaryBatchClient(stub.getBaseUrl()).handleBatchRequest(List.of(
        request(RestMethodType.PUT, "/mobile/custom/batch/1", "{\"a\":1}"),
        request(RestMethodType.GET, "/mobile/custom/batch/1", null),
        request(RestMethodType.GET, "/mobile/custom/batch/none", null)));
    assertEquals(3, responses.size());
    assertEquals(201, responses.get(0).getStatus());
    assertEquals(200, responses.get(1).getStatus());
    assertEquals("{\"a\":1}", new String(responses.get(1).getResponseData(), StandardCharsets.UTF_8));
    assertEquals("application/json", responses.get(1).getHeaders().get("Content-Type"));
    assertEquals(404, responses.get(2).getStatus());
  }

  /**
   * The timeout makes the test fail instead of hang if a call to a stopped server blocks.
   */
  @Test(timeout = 20000)
  public void failedBatchGivesNull() throws Exception {
    List<Request> batch = List.of(request(RestMethodType.GET, "/mobile/custom/batch/1", null));
    // The batch endpoint isn't under this base URL: the stand-in stores the post and answers 201.
    assertNull(new BinaryBatchClient(stub.getBaseUrl() + "/elsewhere").handleBatchRequest(batch));
    // A 200 whose body is no batch (here text with a byte order mark) can't be parsed.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // A length of 0 sends the body chunked, of any size.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("\uFEFF{}".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    server.start();
    try {
      assertNull(new BinaryBatchClient("http://127.0.0.1:" + server.getAddress().getPort())
          .handleBatchRequest(batch));
    } finally {
      server.stop(0);
    }
    // This first succeeds with one answer, so the null after stopping the server comes from that
    // failure and not from the client itself.
    BinaryBatchClient client = new BinaryBatchClient(stub.getBaseUrl());
    assertEquals(1, client.handleBatchRequest(batch).size());
    stub.stop();
    try {
      assertNull(client.handleBatchRequest(batch)); // not the earlier batch's answers
    } finally {
      // Restarting in finally keeps the server up for later tests even when the assertion fails.
      stub.start();
    }
  }
}
