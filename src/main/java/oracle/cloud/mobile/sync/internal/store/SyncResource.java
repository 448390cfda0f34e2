package oracle.cloud.mobile.sync.internal.store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;

import org.json.JSONObject;

/**
 * A cached resource: the data and headers that the server answered, when they came, and the
 * expiration and eviction that its policy gave. Saved in the cache directory as two files named
 * after its URL: the data, and the rest as JSON beside it.
 */
public class SyncResource {
  private final String url;
  private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final byte[] data;
  private final Date lastSyncTime;
  private final SyncPolicy policy = new SyncPolicy();
  private boolean expiredByRestart;
  private File dataFile;

  public SyncResource(String url, Map<String, String> headers, byte[] data, Date lastSyncTime,
      SyncPolicy policy) {
    this.url = url;
    this.headers.putAll(headers);
    this.data = data == null ? new byte[0] : data;
    this.lastSyncTime = lastSyncTime;
    this.policy.setExpirationPolicy(policy.getExpirationPolicy());
    this.policy.setExpireAfter(policy.getExpireAfter());
    this.policy.setEvictionPolicy(policy.getEvictionPolicy());
  }

  public String getUrl() {
    return url;
  }

  /** The server's response headers. */
  public Map<String, String> getHeaders() {
    return headers;
  }

  /** When its data last came from the server; null for a local copy that never did. */
  public Date getLastSyncTime() {
    return lastSyncTime;
  }

  public InputStream getDataStream() {
    return new ByteArrayInputStream(data);
  }

  /** Its expiration and eviction. */
  public SyncPolicy getPolicy() {
    return policy;
  }

  public ResourceType getResourceType() {
    String type = headers.get("Content-Type");
    return type != null && type.toLowerCase().contains("json") ? ResourceType.OBJECT : ResourceType.FILE;
  }

  public FilePersistenceState getPersistenceState() {
    return dataFile != null && getResourceType() == ResourceType.FILE
        ? new FilePersistenceState(dataFile.getAbsolutePath())
        : null;
  }

  /** Under 200 from the next start on, under 202 expireAfter seconds after the last sync. */
  public boolean isExpired() {
    if (policy.getExpirationPolicy() == 200) {
      return expiredByRestart;
    }
    return policy.getExpirationPolicy() == 202
        && (lastSyncTime == null
            || lastSyncTime.getTime() + policy.getExpireAfter() * 1000L < System.currentTimeMillis());
  }

  public void save(File directory) throws IOException {
    directory.mkdirs();
    JSONObject meta = new JSONObject();
    meta.put("url", url);
    meta.put("headers", headers);
    if (lastSyncTime != null) {
      meta.put("lastSyncTime", lastSyncTime.getTime());
    }
    meta.put("expirationPolicy", policy.getExpirationPolicy());
    meta.put("expireAfter", policy.getExpireAfter());
    meta.put("evictionPolicy", policy.getEvictionPolicy());
    File file = file(directory, url, ".data");
    Files.write(file.toPath(), data);
    Files.write(file(directory, url, ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
    dataFile = file;
  }

  public void delete(File directory) {
    file(directory, url, ".data").delete();
    file(directory, url, ".json").delete();
  }

  /** Reads an entry saved by save, from its JSON file; it counts as a start. */
  public static SyncResource load(File metaFile) throws IOException {
    JSONObject meta = new JSONObject(Files.readString(metaFile.toPath()));
    SyncPolicy policy = new SyncPolicy();
    policy.setExpirationPolicy(meta.getInt("expirationPolicy"));
    policy.setExpireAfter(meta.getInt("expireAfter"));
    policy.setEvictionPolicy(meta.getInt("evictionPolicy"));
    Map<String, String> headers = new TreeMap<String, String>();
    JSONObject savedHeaders = meta.getJSONObject("headers");
    for (String name : savedHeaders.keySet()) {
      headers.put(name, savedHeaders.getString(name));
    }
    String url = meta.getString("url");
    File dataFile = file(metaFile.getParentFile(), url, ".data");
    SyncResource resource =
        new SyncResource(url, headers, Files.readAllBytes(dataFile.toPath()),
            meta.has("lastSyncTime") ? new Date(meta.getLong("lastSyncTime")) : null, policy);
    resource.expiredByRestart = true;
    resource.dataFile = dataFile;
    return resource;
  }

  private static File file(File directory, String url, String suffix) {
    return new File(directory, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + suffix);
  }
}
