/*
 * Loads the XML sync settings once, at construction, into plain fields and a list of attribute
 * maps, one per policy element. getPolicyForPath later turns the first matching map into a new
 * SyncPolicy, so numbers in the file are parsed only at lookup.
 */
package oracle.cloud.mobile.sync.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.SynchronizerCallback;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The sync settings file, XML: lazyPersistence and cacheDirectory on its root, and a policy
 * element for each path prefix whose attributes carry SyncPolicy's fields. A missing file means
 * the defaults. Also holds the app's SynchronizerCallback.
 */
public class SynchronizerSettings {
  private static final String TAG = SynchronizerSettings.class.getName();
  private final SynchronizerCallback synchronizerCallback;
  /**
   * Kept in document order, which decides which prefix wins.
   */
  private final List<Map<String, String>> policies = new ArrayList<Map<String, String>>();
  private boolean lazyPersistence;
  private String cacheDirectory = "sync_cache";

  public SynchronizerSettings(String path, SynchronizerCallback synchronizerCallback) {
    this.synchronizerCallback = synchronizerCallback;
    File file = new File(path);
    // Without a file the defaults stay: lazyPersistence false, cache directory sync_cache and no
    // policies. The callback is still kept.
    if (!file.exists()) {
      Logger.info(TAG, "No sync settings at " + path + ", the defaults apply");
      return;
    }
    try {
      Element root =
          DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      // A missing attribute reads as an empty string, which parseBoolean turns into false.
      lazyPersistence = Boolean.parseBoolean(root.getAttribute("lazyPersistence"));
      if (root.hasAttribute("cacheDirectory")) {
        cacheDirectory = root.getAttribute("cacheDirectory");
      }
      // Matches policy elements at any depth below the root.
      NodeList nodes = root.getElementsByTagName("policy");
      for (int i = 0; i < nodes.getLength(); i++) {
        NamedNodeMap attributes = nodes.item(i).getAttributes();
        Map<String, String> policy = new HashMap<String, String>();
        for (int j = 0; j < attributes.getLength(); j++) {
          policy.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
        }
        policies.add(policy);
      }
    } catch (Exception e) {
      // Parse and I/O failures become the unchecked SyncException.
      throw new SyncException(e);
    }
  }

  public boolean isLazyPersistence() {
    return lazyPersistence;
  }

  public String getCacheDirectory() {
    return cacheDirectory;
  }

  public SynchronizerCallback getSynchronizerCallback() {
    return synchronizerCallback;
  }

  /** A new policy from the first entry whose path starts the given one, or null when none does. */
  public SyncPolicy getPolicyForPath(String path) {
    for (Map<String, String> entry : policies) {
      // A plain string prefix: path /mobile/custom matches /mobile/custom/notes/1 and also
      // /mobile/customer. Entries without a path are skipped.
      if (entry.get("path") != null && path.startsWith(entry.get("path"))) {
        SyncPolicy policy = new SyncPolicy();
        policy.setFetchPolicy(code(entry, "fetchPolicy", policy.getFetchPolicy()));
        policy.setExpirationPolicy(code(entry, "expirationPolicy", policy.getExpirationPolicy()));
        policy.setExpireAfter(code(entry, "expireAfter", policy.getExpireAfter()));
        policy.setEvictionPolicy(code(entry, "evictionPolicy", policy.getEvictionPolicy()));
        policy.setUpdatePolicy(code(entry, "updatePolicy", policy.getUpdatePolicy()));
        policy.setConflictResolutionPolicy(
            code(entry, "conflictResolutionPolicy", policy.getConflictResolutionPolicy()));
        // An absent noCache gives parseBoolean(null), which is false.
        policy.setNoCache(Boolean.parseBoolean(entry.get("noCache")));
        return policy;
      }
    }
    return null;
  }

  /**
   * An absent attribute keeps the default, and a non-numeric one throws NumberFormatException
   * here, at lookup. Example: an entry with only fetchPolicy="100" yields fetch 100, with defaults
   * 301, 201, 0, 400 and 502 elsewhere.
   */
  private static int code(Map<String, String> entry, String name, int def) {
    return entry.containsKey(name) ? Integer.parseInt(entry.get(name)) : def;
  }
}
