/*
 * Wraps a BaseConfig and, once in the constructor, works out the path of the sync settings file
 * from the parser's syncConfigFile entry.
 */
package oracle.cloud.mobile.sync;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

class SynchronizationConfig implements IConfig {
	private static final String SYNC_CONFIG_FILE = "syncConfigFile";
	private BaseConfig baseConfig;
	private String syncConfigFilePath;

	public SynchronizationConfig(BaseConfig baseConfig) {
		this.baseConfig = baseConfig;
		setSyncConfigFilePath();
	}
	
	private void setSyncConfigFilePath() {
		String syncConfigFilePath = this.baseConfig.getParser().getString(SYNC_CONFIG_FILE);
		// A null result from getString selects sync_settings.xml. Any non-null value is kept as
		// given.
		if(syncConfigFilePath == null) {
			this.syncConfigFilePath = "sync_settings.xml";
		}else {
			this.syncConfigFilePath = syncConfigFilePath;
		}
	}

	public BaseConfig getBaseConfig() {
		return baseConfig;
	}

	public String getSyncConfigFilePath() {
		return syncConfigFilePath;
	}

}
