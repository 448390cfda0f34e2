package oracle.cloud.mobile.sync;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.sync.internal.SynchronizerSettings;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.MCSHeaderHandler;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;

/**
 * The start of the library: reads the sync settings of the given backend and sets up the
 * synchronizer worker. Calling it again restarts the worker over the same cache directory.
 */
public class Synchronization {
  public static void initialize(MobileBackend backend, SynchronizerCallback callback) {
    BaseConfig baseConfig = backend.getConfig();
    Logger.setHTTPLogEnabled("true".equals(baseConfig.getParser().getString("logHTTP")));
    RestWorker.setHeaderHandler(new MCSHeaderHandler(backend));
    SynchronizationConfig config = new SynchronizationConfig(baseConfig);
    SynchronizerSettings settings =
        new SynchronizerSettings(config.getSyncConfigFilePath(), callback);
    SynchronizerWorkerManager.getManager()
        .setUp(settings, config.getBaseConfig().getParser().getString("baseUrl"));
  }
}
