package oracle.cloud.mobile.sync.internal.handlers;

/**
 * Where a FILE resource's data is saved.
 */
public class FilePersistenceState {
  private final String filePath;

  public FilePersistenceState(String filePath) {
    this.filePath = filePath;
  }

  public String getFilePath() {
    return filePath;
  }
}
