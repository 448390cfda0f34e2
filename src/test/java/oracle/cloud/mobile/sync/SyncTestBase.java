package oracle.cloud.mobile.sync;

import backend.BackendStub;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigParser;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.net.SyncHttpConnection;
import oracle.cloud.mobile.utils.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the backend stand-in, and the library from a config file over a fresh cache directory. */
public abstract class SyncTestBase {
  protected static final String FETCH = "X-Sync-Fetch-Policy";
  protected static BackendStub stub;
  protected static File dir;
  /** What the app's SynchronizerCallback got: {resource, error}. */
  protected static final BlockingQueue<Object[]> background = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void startStub() throws IOException {
    stub = new BackendStub(0);
    stub.start();
    dir = Files.createTempDirectory("sync").toFile();
  }

  @AfterClass
  public static void stopStub() {
    stub.stop();
  }

  /** Starts (or restarts) the library; the settings' root element gets the cache directory. */
  protected static MobileBackend initialize(String settings) throws IOException {
    File settingsFile = new File(dir, "settings.xml");
    Files.writeString(settingsFile.toPath(), "<syncSettings cacheDirectory=\"" + new File(dir, "cache")
        + "\" " + settings + "</syncSettings>");
    File config = new File(dir, "config.json");
    Files.writeString(config.toPath(), new JSONObject().put("baseUrl", stub.getBaseUrl())
        .put("mobileBackendID", "backend-1").put("logHTTP", "true")
        .put("syncConfigFile", settingsFile.getPath()).toString());
    MobileBackend backend = new MobileBackend(new BaseConfig(new ConfigParser(config.getPath())));
    Synchronization.initialize(backend, (resource, error) -> background.add(new Object[] {resource, error}));
    return backend;
  }

  /** Sends a request through SyncHttpConnection; headers go as name, value pairs. */
  protected static SyncHttpConnection send(String method, String path, String body, String... headers)
      throws IOException {
    SyncHttpConnection connection = new SyncHttpConnection(stub.getBaseUrl() + path);
    connection.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      connection.openOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    connection.getResponseCode();
    return connection;
  }

  protected static String body(SyncHttpConnection connection) throws IOException {
    return IOUtils.toString(connection.openInputStream());
  }

  /** Writes to the stand-in's store directly, as another client would. */
  protected static void changeOnServer(String path, String body) {
    stub.answer("PUT", path, Map.of("Content-Type", "application/json"),
        body.getBytes(StandardCharsets.UTF_8));
  }

  /** What the stand-in holds at the path. */
  protected static String onServer(String path) {
    return new String(stub.answer("GET", path, Map.of(), null).getBody(), StandardCharsets.UTF_8);
  }

  /** The next background update of the resource at the path, or of none with that error code. */
  protected static Object[] awaitBackground(String path, int errorCode) throws InterruptedException {
    for (Object[] update; (update = background.poll(10, TimeUnit.SECONDS)) != null; ) {
      SyncResource resource = (SyncResource) update[0];
      SyncError error = (SyncError) update[1];
      if (resource != null && resource.getUrl().endsWith(path)
          && (error == null ? 0 : error.getCode()) == errorCode) {
        return update;
      }
    }
    throw new AssertionError("no background update of " + path);
  }

  protected static String data(Object[] update) throws IOException {
    return IOUtils.toString(((SyncResource) update[0]).getDataStream());
  }
}
