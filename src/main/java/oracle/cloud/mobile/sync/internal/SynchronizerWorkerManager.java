package oracle.cloud.mobile.sync.internal;

/**
 * Holds the process's synchronizer worker, set up at the start.
 */
public class SynchronizerWorkerManager {
  private static final SynchronizerWorkerManager MANAGER = new SynchronizerWorkerManager();
  private volatile SynchronizerWorker worker;

  public static SynchronizerWorkerManager getManager() {
    return MANAGER;
  }

  /** Replaces the worker with a new one over the settings' cache directory. */
  public void setUp(SynchronizerSettings settings, String baseUrl) {
    worker = new SynchronizerWorker(settings, baseUrl);
  }

  public SynchronizerWorker getSynchronizerWorker() {
    return worker;
  }
}
