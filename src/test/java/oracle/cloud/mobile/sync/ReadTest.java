/*
 * Reads resources through SyncHttpConnection against the test server. Content is set with
 * changeOnServer, read with send under a fetch policy given by header, and the resulting bodies
 * and statuses are checked. Stopping the server makes the service unreachable, which shows what
 * the cache serves on its own. Calling initialize again acts as an app restart, which applies
 * expire-on-restart and eviction rules to the saved entries.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import oracle.cloud.mobile.sync.net.SyncHttpConnection;
import org.junit.Test;

public class ReadTest extends SyncTestBase {
  @Test
  public void readThroughTheCache() throws Exception {
    initialize(">");
    String path = "/mobile/custom/read/1";
    changeOnServer(path, "{\"v\":1}");
    SyncHttpConnection first = send("GET", path, null, FETCH, "from-service");
    assertEquals(200, first.getResponseCode());
    assertEquals("{\"v\":1}", body(first));
    assertEquals("application/json", first.getType());
    // {"v":1} is 7 bytes in UTF-8.
    assertEquals(7, first.getLength());
    assertTrue(first.getDate() > 0 && first.getLastModified() > 0);
    assertNotNull(first.getHeaderField("X-Sync-Last-Sync-Time"));
    first.close();
    try {
      first.openInputStream();
      fail("read after close");
    } catch (RuntimeException expected) {
    }
    // With the server down, the if-online policy falls back to the cache, a plain from-service
    // read gives 503, and from-cache serves the cached entry.
    stub.stop();
    try {
      assertEquals("{\"v\":1}", body(send("GET", path, null, FETCH, "from-service-if-online")));
      assertEquals(503, send("GET", path, null, FETCH, "from-service").getResponseCode());
      SyncHttpConnection cached = send("GET", path, null, FETCH, "from-cache");
      assertEquals("{\"v\":1}", body(cached));
      // The count of 2 comes from the if-online read and this from-cache read; the failed
      // from-service read does not add to it.
      assertEquals(2, cached.getHeaderFieldInt("X-Sync-Cache-Hit-Count", -1));
      assertEquals(404, send("GET", "/mobile/custom/read/never", null, FETCH, "from-cache").getResponseCode());
    } finally {
      stub.start();
    }
  }

  @Test
  public void expiry() throws Exception {
    initialize(">");
    changeOnServer("/mobile/custom/exp/short", "{\"v\":1}");
    changeOnServer("/mobile/custom/exp/long", "{\"v\":1}");
    // The short entry expires 1 second after its sync, and the long one never expires.
    send("GET", "/mobile/custom/exp/short", null, FETCH, "from-service",
        "X-Sync-Expiration-Policy", "expire-after", "X-Sync-Expire-After-Duration", "1");
    send("GET", "/mobile/custom/exp/long", null, FETCH, "from-service",
        "X-Sync-Expiration-Policy", "never-expire");
    changeOnServer("/mobile/custom/exp/short", "{\"v\":2}");
    changeOnServer("/mobile/custom/exp/long", "{\"v\":2}");
    // Sleeping 2 seconds passes the 1-second expiry, so the short entry is now expired but still
    // cached.
    Thread.sleep(2000);
    // Cache-miss-only still serves the stale v1 because the entry exists. The or-expiry policy
    // refetches v2 for the expired entry and keeps v1 for the one that never expires.
    assertEquals("{\"v\":1}", body(send("GET", "/mobile/custom/exp/short", null, FETCH, "service-on-cache-miss")));
    assertEquals("{\"v\":2}",
        body(send("GET", "/mobile/custom/exp/short", null, FETCH, "service-on-cache-miss-or-expiry")));
    assertEquals("{\"v\":1}",
        body(send("GET", "/mobile/custom/exp/long", null, FETCH, "service-on-cache-miss-or-expiry")));
  }

  @Test
  public void evictionAtRestart() throws Exception {
    initialize(">");
    for (String eviction : new String[] {"evict-on-exipiry-at-startup", "manual-eviction"}) {
      changeOnServer("/mobile/custom/evict/" + eviction, "{\"v\":1}");
      send("GET", "/mobile/custom/evict/" + eviction, null, FETCH, "from-service",
          "X-Sync-Expiration-Policy", "expire-on-restart", "X-Sync-Eviction-Policy", eviction);
      changeOnServer("/mobile/custom/evict/" + eviction, "{\"v\":2}");
    }
    File cache = new File(dir, "cache");
    // Each cached entry is saved as two files, data and JSON. So saved - 2 after the restart means
    // exactly one entry was removed: the entry evicted on expiry at startup.
    int saved = cache.list().length;
    initialize(">");
    assertEquals(saved - 2, cache.list().length);
    assertEquals(404, send("GET", "/mobile/custom/evict/evict-on-exipiry-at-startup", null, FETCH,
        "from-cache").getResponseCode());
    // The manual-eviction entry is expired by the restart but is still served from the cache, and
    // the or-expiry policy refetches it as v2.
    assertEquals("{\"v\":1}", body(send("GET", "/mobile/custom/evict/manual-eviction", null, FETCH, "from-cache")));
    assertEquals("{\"v\":2}", body(send("GET", "/mobile/custom/evict/manual-eviction", null, FETCH,
        "service-on-cache-miss-or-expiry")));
  }

  @Test
  public void settingsNoCacheAndFilePath() throws Exception {
    initialize("><policy path=\"/mobile/custom/files\" fetchPolicy=\"100\"/>");
    String file = "/mobile/custom/files/a.txt";
    stub.answer("PUT", file, Map.of("Content-Type", "text/plain"), "plain".getBytes(StandardCharsets.UTF_8));
    // With no fetch header, the settings' policy for this path applies, and the file not yet
    // cached gives 404.
    assertEquals(404, send("GET", file, null).getResponseCode());
    assertEquals("plain", body(send("GET", file, null, FETCH, "from-service")));
    // The text/plain type makes this a FILE resource, so the body returned is the path of its
    // saved data file rather than the data itself.
    SyncHttpConnection path = send("GET", file, null, "X-Sync-File-Path-In-Stream", "true");
    assertEquals("plain", Files.readString(Path.of(body(path))));

    changeOnServer("/mobile/custom/nocache", "{}");
    // X-Sync-Dont-Cache fetches without storing, so the later from-cache read finds nothing and
    // gives 404.
    send("GET", "/mobile/custom/nocache", null, FETCH, "from-service", "X-Sync-Dont-Cache", "true");
    assertEquals(404, send("GET", "/mobile/custom/nocache", null, FETCH, "from-cache").getResponseCode());
  }
}
