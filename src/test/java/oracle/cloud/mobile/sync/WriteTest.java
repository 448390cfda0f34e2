/*
 * Checks that writes go through the library to the server, queue while it is down, and settle
 * conflicts by rule. onServer reads the server's store directly and bypasses the cache, so each
 * check can tell what reached the server from what only the cache holds. Each offline section
 * restarts the server in finally, so a failed check does not leave later tests without it.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;

import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.net.SyncHttpConnection;
import org.junit.Test;

public class WriteTest extends SyncTestBase {
  @Test
  public void writesReachTheServer() throws Exception {
    initialize(">");
    String path = "/mobile/custom/write/1";
    SyncHttpConnection put = send("PUT", path, "{\"v\":1}", "Content-Type", "application/json");
    assertEquals(201, put.getResponseCode());
    // The server echoes a written resource's body in its response, so the PUT answer carries the
    // stored JSON.
    assertEquals("{\"v\":1}", body(put));
    assertEquals(200, send("PATCH", path, "{\"v\":2}").getResponseCode());
    assertEquals("{\"v\":2}", body(send("GET", path, null, FETCH, "from-service")));
    assertEquals(201, send("POST", "/mobile/custom/write/2", "{}").getResponseCode());
    // A PUT with no body is stored as zero bytes, so onServer reads back an empty string.
    assertEquals(201, send("PUT", "/mobile/custom/write/3", null).getResponseCode());
    assertEquals("", onServer("/mobile/custom/write/3"));
    assertEquals(204, send("DELETE", path, null).getResponseCode());
    // After the DELETE, a from-service read reaches the server and gets its 404.
    assertEquals(404, send("GET", path, null, FETCH, "from-service").getResponseCode());
  }

  @Test
  public void offlineQueue() throws Exception {
    initialize(">");
    String path = "/mobile/custom/queue/1";
    changeOnServer(path, "{\"v\":1}");
    send("GET", path, null, FETCH, "from-service");
    stub.stop();
    try {
      // With the server down, update-if-online fails at once with 503, while queue-if-offline is
      // accepted with 202 and is applied to the cache, as the next read shows.
      assertEquals(503, send("PUT", path, "{\"v\":2}", "X-Sync-Update-Policy", "update-if-online").getResponseCode());
      assertEquals(202, send("PUT", path, "{\"v\":2}", "X-Sync-Update-Policy", "queue-if-offline").getResponseCode());
      assertEquals("{\"v\":2}", body(send("GET", path, null, FETCH, "from-cache")));
    } finally {
      stub.start();
    }
    // Restarting alone does not flush the queue: the server still holds v1 until the next request
    // reaches it.
    assertEquals("{\"v\":1}", onServer(path));
    // Any successful request, here to an unrelated path, must send the queued write first, because
    // the server holds v2 right after.
    send("GET", "/mobile/custom/queue/other", null, FETCH, "from-service");
    assertEquals("{\"v\":2}", onServer(path));
  }

  @Test
  public void conflictRules() throws Exception {
    initialize(">");
    String[] rules = {"client-wins", "server-wins", "preserve-conflict"};
    for (String rule : rules) {
      // Reading each path once caches it together with the server's ETag.
      changeOnServer("/mobile/custom/conflict/" + rule, "{\"v\":1}");
      send("GET", "/mobile/custom/conflict/" + rule, null, FETCH, "from-service");
    }
    stub.stop();
    try {
      for (String rule : rules) {
        send("PUT", "/mobile/custom/conflict/" + rule, "{\"local\":1}", "Content-Type", "application/json",
            "X-Sync-Update-Policy", "queue-if-offline", "X-Sync-Conflict-Resolution-Policy", rule);
      }
    } finally {
      stub.start();
    }
    for (String rule : rules) {
      // Changing every path on the server gives it a new ETag, so each queued write's If-Match
      // fails with 412 when replayed.
      changeOnServer("/mobile/custom/conflict/" + rule, "{\"server\":1}");
    }
    background.clear();
    // A request to an unrelated path makes the queued writes go out.
    send("GET", "/mobile/custom/conflict/trigger", null, FETCH, "from-service");
    assertEquals("{\"local\":1}", onServer("/mobile/custom/conflict/client-wins"));
    assertEquals("{\"server\":1}", onServer("/mobile/custom/conflict/server-wins"));
    // Under server-wins the server keeps its data and the cached copy is dropped, so a from-cache
    // read finds nothing.
    assertEquals(404, send("GET", "/mobile/custom/conflict/server-wins", null, FETCH, "from-cache").getResponseCode());
    assertEquals("{\"server\":1}", onServer("/mobile/custom/conflict/preserve-conflict"));
    // Under preserve-conflict the callback gets the local resource with error 412, and the cache
    // keeps the local edit while the server keeps its own.
    assertEquals("{\"local\":1}", data(awaitBackground("/conflict/preserve-conflict", 412)));
    assertEquals("{\"local\":1}",
        body(send("GET", "/mobile/custom/conflict/preserve-conflict", null, FETCH, "from-cache")));
  }
}
