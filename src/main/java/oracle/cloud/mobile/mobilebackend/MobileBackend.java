package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * The mobile backend the library talks to: its config and its sign-in headers.
 */
public class MobileBackend {
  private final BaseConfig config;
  private final Authorization authorization = new Authorization();

  public MobileBackend(BaseConfig config) {
    this.config = config;
  }

  public BaseConfig getConfig() {
    return config;
  }

  public Authorization getAuthorization() {
    return authorization;
  }
}
