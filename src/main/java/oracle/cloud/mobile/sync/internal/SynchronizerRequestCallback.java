package oracle.cloud.mobile.sync.internal;

import java.io.OutputStream;

import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * How the synchronizer answers one request: the stream for a body to write, then a resource, a
 * message or an error.
 */
public abstract class SynchronizerRequestCallback {
  public abstract void onPopulateBodyStream(OutputStream outputStream) throws Exception;

  public abstract void onSuccess(SyncResource resource, int code);

  public abstract void onSuccess(String message, int code);

  public abstract void onError(SyncError error);
}
