package oracle.cloud.mobile.config;

/**
 * A config that is read through a BaseConfig.
 */
public interface IConfig {
  BaseConfig getBaseConfig();
}
