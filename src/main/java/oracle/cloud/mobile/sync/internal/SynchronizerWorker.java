/*
 * Keeps an in-memory map of SyncResource entries keyed by URL, mirrored as JSON files in the cache
 * directory, and answers reads from it or the server by each policy's fetch code. Server GETs run
 * on daemon executor threads; writes run on the thread that closes the body stream or calls
 * deleteResource. Every request goes through sendToServer, which first sends the pending queue as
 * one batch, then blocks in exchange for RestWorker's answer. Writes that can't reach the server
 * under update code 401 are queued, and batch answers are resolved by each change's conflict code.
 */
package oracle.cloud.mobile.sync.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.SynchronizerCallback;
import oracle.cloud.mobile.sync.internal.concrete.BinaryBatchClient;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestClientCallback;
import oracle.cloud.mobile.sync.internal.rest.RestMethodType;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * The synchronizer: reads through a cache kept under each request's SyncPolicy and saved in the
 * settings' cache directory, sends writes or queues them while the server can't be reached, sends
 * the queue as one binary batch and resolves its conflicts, and refreshes the cache periodically.
 */
public class SynchronizerWorker implements Synchronizer {
  private static final String TAG = SynchronizerWorker.class.getName();
  private final SynchronizerSettings settings;
  private final String baseUrl;
  private final File cacheDirectory;
  /**
   * Executor threads, the refresh timer and callers all touch this map, hence the concurrent type.
   * Keys are URL strings exactly as callers pass them.
   */
  private final Map<String, SyncResource> cache = new ConcurrentHashMap<String, SyncResource>();
  /**
   * Guarded by synchronizing on the list itself, in queue and sendPending.
   */
  private final List<PendingChange> pending = new ArrayList<PendingChange>();
  private final AtomicInteger cacheHitCount = new AtomicInteger();
  private final AtomicInteger cacheMissCount = new AtomicInteger();
  /**
   * Daemon threads, so pending GETs don't keep the JVM from exiting.
   */
  private final ExecutorService executor =
      Executors.newCachedThreadPool(
          runnable -> {
            Thread thread = new Thread(runnable, "SynchronizerWorker");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * Read and replaced only inside synchronized setUpRefreshConfig.
   */
  private Timer refreshTimer;

  /** A write that waits for the server. */
  private static class PendingChange {
    final String method;
    final String url;
    final Map<String, String> headers;
    final byte[] body;
    /**
     * Taken from the policy at queue time and used by resolve when the batch answers 412.
     */
    final int conflictResolutionPolicy;

    PendingChange(String method, String url, Map<String, String> headers, byte[] body, int policy) {
      this.method = method;
      this.url = url;
      this.headers = headers;
      this.body = body;
      this.conflictResolutionPolicy = policy;
    }
  }

  /** Loads the saved entries: expired ones under eviction 300 are deleted. */
  public SynchronizerWorker(SynchronizerSettings settings, String baseUrl) {
    this.settings = settings;
    this.baseUrl = baseUrl;
    this.cacheDirectory = new File(settings.getCacheDirectory());
    // listFiles gives null when the directory is missing or unreadable, which is treated as no
    // saved entries.
    File[] saved = cacheDirectory.listFiles((dir, name) -> name.endsWith(".json"));
    for (File file : saved == null ? new File[0] : saved) {
      try {
        SyncResource resource = SyncResource.load(file);
        // Expired entries under any other eviction code are still loaded. A file that fails to
        // load is logged and skipped.
        if (resource.isExpired() && resource.getPolicy().getEvictionPolicy() == 300) {
          resource.delete(cacheDirectory);
        } else {
          cache.put(resource.getUrl(), resource);
        }
      } catch (Exception e) {
        Logger.error(TAG, "Cannot load " + file, e);
      }
    }
  }

  public SynchronizerSettings getSettings() {
    return settings;
  }

  /** A new policy from the settings entry for the URL's path, or null when none matches. */
  public SyncPolicy getSyncPolicyForUrl(URL url) {
    // Only the path part counts; host and query are ignored.
    return settings.getPolicyForPath(url.getPath());
  }

  @Override
  public int getCacheHitCount() {
    return cacheHitCount.get();
  }

  @Override
  public int getCacheMissCount() {
    return cacheMissCount.get();
  }

  @Override
  public void getResource(String url, Map headers, SyncPolicy policy, boolean lazyPersistence,
      SynchronizerRequestCallback callback) {
    SyncResource cached = cache.get(url);
    // Codes 100, 103 and 104 may answer from the cache synchronously on the caller's thread. Code
    // 100 never contacts the server, 103 needs an unexpired entry and 104 any entry. When 103 or
    // 104 falls through, one miss is counted; every other code goes to the server.
    switch (policy.getFetchPolicy()) {
      case 100:
        answerFromCache(url, callback);
        return;
      case 103:
        if (cached != null && !cached.isExpired()) {
          answerFromCache(url, callback);
          return;
        }
        cacheMissCount.incrementAndGet();
        break;
      case 104:
        if (cached != null) {
          answerFromCache(url, callback);
          return;
        }
        cacheMissCount.incrementAndGet();
        break;
      default:
        break;
    }
    // Copied before the task starts, so later changes to the caller's map don't reach the request.
    Map<String, String> requestHeaders = copy(headers);
    executor.execute(
        () -> {
          Response response = sendToServer("GET", url, requestHeaders, null);
          // Status 0 means no server answer. Code 102 then falls back to the cache, which may
          // still answer 404; other codes give 503.
          if (response.getStatus() == 0 && policy.getFetchPolicy() == 102) {
            answerFromCache(url, callback);
          } else if (response.getStatus() == 0) {
            callback.onError(new SyncError(503, "Cannot reach " + url));
          } else if (response.getStatus() / 100 == 2) {
            SyncResource resource =
                new SyncResource(url, response.getHeaders(), response.getResponseData(), new Date(), policy);
            // With noCache, the fetched resource reaches the callback but is neither cached nor
            // saved.
            if (!policy.isNoCache()) {
              cache.put(url, resource);
              // Without lazy persistence, the file is written before onSuccess runs; with it, the
              // write waits until onSuccess returns.
              if (!lazyPersistence) {
                save(resource);
              }
            }
            callback.onSuccess(resource, response.getStatus());
            if (!policy.isNoCache() && lazyPersistence) {
              save(resource);
            }
          } else {
            // Any other status reaches the callback with the response body as its message, null
            // when there is none.
            callback.onError(new SyncError(response.getStatus(), text(response)));
          }
        });
  }

  @Override
  public void postResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback) {
    // POST, PUT and PATCH take their body through populateBody; nothing is sent until the callback
    // closes the stream.
    populateBody("POST", url, headers, policy, callback);
  }

  @Override
  public void putResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback) {
    populateBody("PUT", url, headers, policy, callback);
  }

  @Override
  public void patchResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback) {
    populateBody("PATCH", url, headers, policy, callback);
  }

  @Override
  public void deleteResource(String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback) {
    // DELETE has no body and is sent at once on the caller's thread, which blocks until the server
    // answers.
    writeResource("DELETE", url, copy(headers), null, policy, callback);
  }

  /**
   * X-Sync-Refresh-Policy refresh-periodically refreshes every X-Sync-Refresh-Interval seconds
   * (60 without one), replacing an earlier schedule; any other policy stops it.
   */
  public synchronized void setUpRefreshConfig(Map headers) {
    // Any earlier schedule is cancelled first, so at most one refresh timer runs.
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
    // These lookups use the given map's own key matching, so names must match its case rules. The
    // interval is in whole seconds as a String: "30" gives 30000 ms, with the first run after 30 s
    // and then one every 30 s.
    if ("refresh-periodically".equals(headers.get("X-Sync-Refresh-Policy"))) {
      Object interval = headers.get("X-Sync-Refresh-Interval");
      long period = (interval == null ? 60 : Long.parseLong((String) interval)) * 1000;
      refreshTimer = new Timer("SynchronizerRefresh", true);
      refreshTimer.schedule(
          new TimerTask() {
            @Override
            public void run() {
              refresh();
            }
          },
          period,
          period);
    }
  }

  /** Sends the pending queue, then fetches each cached entry again and tells the app. */
  private void refresh() {
    // Queued writes go first. The fetches below call exchange directly, so the queue is not resent
    // for each entry.
    sendPending();
    for (SyncResource old : cache.values()) {
      Response response = exchange("GET", old.getUrl(), new HashMap<String, String>(), null);
      // Only a 2xx answer replaces the entry, keeping its old policy and stamping the current
      // time; failures leave the old entry and aren't reported.
      if (response.getStatus() / 100 == 2) {
        SyncResource resource =
            new SyncResource(old.getUrl(), response.getHeaders(), response.getResponseData(),
                new Date(), old.getPolicy());
        cache.put(old.getUrl(), resource);
        save(resource);
        notifyApp(resource, null);
      }
    }
  }

  private void answerFromCache(String url, SynchronizerRequestCallback callback) {
    // Re-reads the map, so under fetch code 100 the hit or miss is counted here rather than in
    // getResource.
    SyncResource cached = cache.get(url);
    if (cached == null) {
      cacheMissCount.incrementAndGet();
      callback.onError(new SyncError(404, "Not in the cache: " + url));
    } else {
      cacheHitCount.incrementAndGet();
      callback.onSuccess(cached, 200);
    }
  }

  /** Hands the callback a stream whose first close sends the body. */
  private void populateBody(String method, String url, Map headers, SyncPolicy policy,
      SynchronizerRequestCallback callback) {
    // Headers are copied now, so the send uses them as they were when the stream was handed out.
    Map<String, String> requestHeaders = copy(headers);
    try {
      callback.onPopulateBodyStream(
          new ByteArrayOutputStream() {
            private boolean sent;

            @Override
            public void close() {
              // Only the first close sends, on whichever thread closes. A stream that is never
              // closed sends nothing and gets no answer.
              if (!sent) {
                sent = true;
                writeResource(method, url, requestHeaders, toByteArray(), policy, callback);
              }
            }
          });
    } catch (Exception e) {
      // Anything the callback throws while populating is rethrown unchecked as SyncException.
      throw new SyncException(e);
    }
  }

  private void writeResource(String method, String url, Map<String, String> headers, byte[] body,
      SyncPolicy policy, SynchronizerRequestCallback callback) {
    Response response = sendToServer(method, url, headers, body);
    int status = response.getStatus();
    // If the server can't be reached, update code 401 queues the change and reports 202 "queued"
    // at once; any other update code gives a 503 error.
    if (status == 0 && policy.getUpdatePolicy() == 401) {
      queue(method, url, headers, body, policy);
      callback.onSuccess("queued", 202);
    } else if (status == 0) {
      callback.onError(new SyncError(503, "Cannot reach " + url));
    } else if (status / 100 == 2) {
      // A successful write drops the cached copy and its file, so the old content is no longer
      // served.
      drop(url);
      callback.onSuccess(text(response), status);
    } else {
      callback.onError(new SyncError(status, text(response)));
    }
  }

  /**
   * Queues the change with If-Match set to the cached entry's ETag; a PUT or PATCH body becomes
   * the cached copy, a DELETE drops it.
   */
  private void queue(String method, String url, Map<String, String> headers, byte[] body,
      SyncPolicy policy) {
    SyncResource cached = cache.get(url);
    // The headers are the case-insensitive copy, so this If-Match replaces one the caller set in
    // any case.
    if (cached != null && cached.getHeaders().get("ETag") != null) {
      headers.put("If-Match", cached.getHeaders().get("ETag"));
    }
    synchronized (pending) {
      pending.add(new PendingChange(method, url, headers, body, policy.getConflictResolutionPolicy()));
    }
    // DELETE drops the entry and POST leaves the cache alone. PUT and PATCH store the body as the
    // local copy, with the cached headers, the request's Content-Type, and the cached sync time
    // and policy. Without a cached entry, the copy has no sync time and takes the request's
    // policy.
    if (method.equals("DELETE")) {
      drop(url);
    } else if (!method.equals("POST")) {
      Map<String, String> localHeaders = new HashMap<String, String>();
      if (cached != null) {
        localHeaders.putAll(cached.getHeaders());
      }
      if (headers.get("Content-Type") != null) {
        localHeaders.put("Content-Type", headers.get("Content-Type"));
      }
      SyncResource local =
          new SyncResource(url, localHeaders, body, cached == null ? null : cached.getLastSyncTime(),
              cached == null ? policy : cached.getPolicy());
      cache.put(url, local);
      save(local);
    }
  }

  /** Sends the pending queue as one batch; it stays when the batch doesn't get through. */
  private void sendPending() {
    synchronized (pending) {
      // The lock is held through the whole batch, so a concurrent queue or sendPending waits for
      // it.
      if (pending.isEmpty()) {
        return;
      }
      List<Request> requests = new ArrayList<Request>();
      for (PendingChange change : pending) {
        requests.add(request(change.method, change.url, change.headers, change.body, null));
      }
      List<Response> responses = new BinaryBatchClient(baseUrl).handleBatchRequest(requests);
      // A null result leaves the queue as it is for the next attempt.
      if (responses == null) {
        return;
      }
      List<PendingChange> sent = new ArrayList<PendingChange>(pending);
      pending.clear();
      // Responses are paired with changes by position.
      for (int i = 0; i < sent.size() && i < responses.size(); i++) {
        resolve(sent.get(i), responses.get(i));
      }
    }
  }

  private void resolve(PendingChange change, Response response) {
    int status = response.getStatus();
    // A 2xx drops the local copy. On 412, code 500 resends without If-Match and reports only if
    // that fails, 502 drops the local copy, and any other code reports the local copy with the
    // error. Other failures are reported with no resource.
    if (status / 100 == 2) {
      drop(change.url);
    } else if (status == 412 && change.conflictResolutionPolicy == 500) {
      // Client wins: the change goes again without If-Match.
      change.headers.remove("If-Match");
      Response again = exchange(change.method, change.url, change.headers, change.body);
      if (again.getStatus() / 100 == 2) {
        drop(change.url);
      } else {
        notifyApp(null, new SyncError(again.getStatus(), text(again)));
      }
    } else if (status == 412 && change.conflictResolutionPolicy == 502) {
      drop(change.url);
    } else if (status == 412) {
      notifyApp(cache.get(change.url), new SyncError(412, text(response)));
    } else {
      notifyApp(null, new SyncError(status, text(response)));
    }
  }

  private void notifyApp(SyncResource resource, SyncError error) {
    SynchronizerCallback callback = settings.getSynchronizerCallback();
    // The settings may carry no callback, in which case reports are dropped.
    if (callback != null) {
      callback.onResourceUpdatedInBackground(resource, error);
    }
  }

  /** Sends the pending queue first, then the request. */
  private Response sendToServer(String method, String url, Map<String, String> headers, byte[] body) {
    // Every request first flushes the queue, so queued writes reach the server before it.
    sendPending();
    return exchange(method, url, headers, body);
  }

  private Response exchange(String method, String url, Map<String, String> headers, byte[] body) {
    CompletableFuture<Response> answer = new CompletableFuture<Response>();
    // The calling thread waits in join until RestWorker's callback completes the future with the
    // Response.
    RestWorker.getWorker().execute(request(method, url, headers, body, answer::complete));
    return answer.join();
  }

  private Request request(String method, String url, Map<String, String> headers, byte[] body,
      RestClientCallback callback) {
    // Without a body, the stream is null and the length 0. The callback is null for batch
    // requests.
    return new Request(
        RestMethodType.getTypeFromVerb(method),
        URI.create(url),
        headers,
        body == null ? null : new ByteArrayInputStream(body),
        body == null ? 0 : body.length,
        callback,
        true,
        0L);
  }

  private void save(SyncResource resource) {
    try {
      resource.save(cacheDirectory);
    } catch (Exception e) {
      Logger.error(TAG, "Cannot save " + resource.getUrl(), e);
    }
  }

  private void drop(String url) {
    SyncResource removed = cache.remove(url);
    if (removed != null) {
      removed.delete(cacheDirectory);
    }
  }

  /** The caller's headers, looked up by name in any case. */
  private static Map<String, String> copy(Map headers) {
    // Keys and values are cast to String. Names that differ only in case collapse into one entry
    // holding the last value iterated.
    Map<String, String> copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (Object name : headers.keySet()) {
      copy.put((String) name, (String) headers.get(name));
    }
    return copy;
  }

  private static String text(Response response) {
    byte[] data = response.getResponseData();
    // Null response data gives a null message.
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }
}
