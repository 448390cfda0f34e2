/*
 * Checks that the library reads its settings through the config file and that request headers from
 * the backend object reach the server. initialize writes both files and starts the library, and
 * the checks then query the worker manager or read the last request headers the server recorded.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigParser;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import org.junit.Test;

public class StartTest extends SyncTestBase {
  @Test
  public void startFindsTheSyncSettingsFile() throws Exception {
    // The extra policy element gives every URL under /mobile/custom/notes a fetch policy of 100;
    // the lookup of /other below matches no policy and gives null.
    initialize("><policy path=\"/mobile/custom/notes\" fetchPolicy=\"100\"/>");
    URL notes = new URL(stub.getBaseUrl() + "/mobile/custom/notes/1");
    assertEquals(100, SynchronizerWorkerManager.getManager().getSynchronizerWorker()
        .getSyncPolicyForUrl(notes).getFetchPolicy());
    assertNull(SynchronizerWorkerManager.getManager().getSynchronizerWorker()
        .getSyncPolicyForUrl(new URL(stub.getBaseUrl() + "/other")));

    File config = new File(dir, "bare.json");
    Files.writeString(config.toPath(), "{\"baseUrl\": \"http://localhost\"}");
    BaseConfig bare = new BaseConfig(new ConfigParser(config.getPath()));
    // Without a syncConfigFile entry the config falls back to the relative name sync_settings.xml.
    assertEquals("sync_settings.xml", new SynchronizationConfig(bare).getSyncConfigFilePath());
    assertNotNull(new SynchronizationConfig(bare).getBaseConfig());
  }

  @Test
  public void backendHeadersReachTheServer() throws Exception {
    MobileBackend backend = initialize(">");
    // The headers are added to the authorization map after initialize, so they are read per
    // request rather than copied at start.
    backend.getAuthorization().getHTTPHeaders().put("Authorization", "Bearer t1");
    backend.getAuthorization().getHTTPHeaders().put("Oracle-Mobile-Social-Access-Token", "s1");
    // The header name is given literally here, not through FETCH.
    send("GET", "/mobile/custom/any", null, "X-Sync-Fetch-Policy", "from-service");
    assertEquals("Bearer t1", stub.getLastRequestHeaders().get("Authorization"));
    assertEquals("s1", stub.getLastRequestHeaders().get("Oracle-Mobile-Social-Access-Token"));
    // backend-1 is the mobileBackendID that initialize writes into the config.
    assertEquals("backend-1", stub.getLastRequestHeaders().get("Oracle-Mobile-Backend-ID"));
    // No identity provider was set, so that header must be absent rather than empty.
    assertNull(stub.getLastRequestHeaders().get("Oracle-Mobile-Social-Identity-Provider"));
  }
}
