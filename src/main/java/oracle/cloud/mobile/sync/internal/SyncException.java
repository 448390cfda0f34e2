package oracle.cloud.mobile.sync.internal;

/**
 * Thrown when the synchronizer can't go on.
 */
public class SyncException extends RuntimeException {
  public SyncException(String message) {
    super(message);
  }

  public SyncException(Throwable cause) {
    super(cause);
  }
}
