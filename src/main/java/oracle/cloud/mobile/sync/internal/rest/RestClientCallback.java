package oracle.cloud.mobile.sync.internal.rest;

/**
 * Called by RestWorker when a request has completed.
 */
public interface RestClientCallback {
  void onComplete(Response response) throws Exception;
}
