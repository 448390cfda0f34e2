package oracle.cloud.mobile.config;

/**
 * The backend's name and version, read once from the config file, and the parser for the rest.
 */
public class BaseConfig {
  private final ConfigParser parser;
  private final String backendName;
  private final String backendVersion;

  public BaseConfig(ConfigParser parser) {
    this.parser = parser;
    this.backendName = parser.getString("mobileBackendName");
    this.backendVersion = parser.getString("mobileBackendVersion");
  }

  public ConfigParser getParser() {
    return parser;
  }

  public String getBackendName() {
    return backendName;
  }

  public String getBackendVersion() {
    return backendVersion;
  }
}
