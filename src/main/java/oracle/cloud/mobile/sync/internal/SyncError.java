package oracle.cloud.mobile.sync.internal;

/**
 * An error of the synchronizer: an HTTP status or one of its own codes, and a message.
 */
public class SyncError {
  private final int code;
  private final String message;

  public SyncError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "SyncError " + code + ": " + message;
  }
}
