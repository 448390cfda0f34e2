/*
 * The contract SynchronizerWorker implements: every call answers through its callback rather than
 * a return value, and the counters report cache answers given so far.
 */
package oracle.cloud.mobile.sync.internal;

import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;

/**
 * Reads and writes resources by URL under a SyncPolicy, answering through the callback.
 */
public interface Synchronizer {
  /**
   * The worker copies headers into a string map, so every key and value must be a String.
   */
  void getResource(String url, Map headers, SyncPolicy policy, boolean lazyPersistence,
      SynchronizerRequestCallback callback);

  void postResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback);

  void putResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback);

  void patchResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback);

  void deleteResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback);

  int getCacheHitCount();

  int getCacheMissCount();
}
