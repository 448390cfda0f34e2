/*
 * Checks the refresh side of cached reads against the loopback server, with each result checked as
 * a response body or as a resource handed to the callback queue. changeOnServer writes new server
 * data behind the cache, send drives a request through the library, and awaitBackground waits for
 * the refresh that follows. Callbacks from earlier steps must be cleared first, so that the wait
 * sees only the update it expects.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import oracle.cloud.mobile.sync.net.SyncHttpConnection;
import org.junit.Test;

public class RefreshTest extends SyncTestBase {
  @Test
  public void cacheReadWithBackgroundRefresh() throws Exception {
    initialize(">");
    String path = "/mobile/custom/refresh/1";
    changeOnServer(path, "{\"v\":1}");
    send("GET", path, null, FETCH, "from-service");
    changeOnServer(path, "{\"v\":2}");
    // Drops callbacks left over from earlier steps, so the next awaitBackground can only match
    // this refresh.
    background.clear();
    assertEquals("{\"v\":1}", body(send("GET", path, null, FETCH, "form-cache-schedule-refresh")));
    // Error code 0 matches only an update that came with no error, here the refreshed v2.
    assertEquals("{\"v\":2}", data(awaitBackground(path, 0)));
    assertEquals("{\"v\":2}", body(send("GET", path, null, FETCH, "from-cache")));
    // Offline, the refresh fails in the background but the caller keeps the cached answer.
    stub.stop();
    try {
      SyncHttpConnection offline = send("GET", path, null, FETCH, "form-cache-schedule-refresh");
      // Element 1 of the callback entry is the error, so a non-null value means the background
      // refresh failed while the server was down.
      assertNotNull(background.poll(10, TimeUnit.SECONDS)[1]);
      assertEquals(200, offline.getResponseCode());
      assertEquals("{\"v\":2}", body(offline));
    } finally {
      // Restarting in finally keeps later steps and tests working; start binds the same port
      // again, so cached URLs still resolve.
      stub.start();
    }

    changeOnServer("/mobile/custom/refresh/new", "{\"v\":3}");
    background.clear();
    assertEquals("{\"v\":3}", body(send("GET", "/mobile/custom/refresh/new", null, FETCH, "fetch-with-refresh")));
    // A path that was not cached yet is fetched directly, and the half-second wait gives any stray
    // refresh time to report before the queue is checked for emptiness.
    Thread.sleep(500);
    assertTrue(background.isEmpty());
  }

  @Test
  public void periodicRefresh() throws Exception {
    initialize(">");
    String path = "/mobile/custom/periodic/1";
    changeOnServer(path, "{\"v\":1}");
    send("GET", path, null, FETCH, "from-service",
        "X-Sync-Refresh-Policy", "refresh-periodically", "X-Sync-Refresh-Interval", "1");
    changeOnServer(path, "{\"v\":2}");
    assertEquals("{\"v\":2}", data(awaitBackground(path, 0)));
    send("GET", path, null, FETCH, "from-cache", "X-Sync-Refresh-Policy", "no-refresh");
    // The test expects the no-refresh request to stop periodic refreshes: a refresh already
    // running may still land in the first 1.5 s, but none may arrive in the 2 s after clearing.
    Thread.sleep(1500);
    background.clear();
    Thread.sleep(2000);
    assertTrue(background.isEmpty());
  }
}
