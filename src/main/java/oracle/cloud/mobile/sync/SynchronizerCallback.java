package oracle.cloud.mobile.sync;

import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * The app's callback for what the synchronizer does in the background: refreshes, queued writes
 * that fail and conflicts.
 */
public interface SynchronizerCallback {
  void onResourceUpdatedInBackground(SyncResource resource, SyncError error);
}
