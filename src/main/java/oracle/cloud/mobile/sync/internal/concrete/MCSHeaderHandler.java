/*
 * Exposes auth header values and the name, version and ID of a MobileBackend. Each getter reads
 * the value from the backend on every call instead of caching it, so it reflects the backend's
 * current authorization and config.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import oracle.cloud.mobile.mobilebackend.MobileBackend;

public class MCSHeaderHandler {
  private MobileBackend mobileBackend;

  public MCSHeaderHandler(MobileBackend backend) {
    this.mobileBackend = backend;
  }

  public String getOAuthToken() {
    return this.mobileBackend.getAuthorization().getHTTPHeaders().get("Authorization");
  }

  public String getSocialIdentityProvider() {
    return this.mobileBackend
        .getAuthorization()
        .getHTTPHeaders()
        .get("Oracle-Mobile-Social-Identity-Provider");
  }

  public String getSocialAcessToken() {
    return this.mobileBackend
        .getAuthorization()
        .getHTTPHeaders()
        .get("Oracle-Mobile-Social-Access-Token");
  }

  public String getMBEName() {
    return this.mobileBackend.getConfig().getBackendName();
  }

  public String getMBEVersion() {
    return this.mobileBackend.getConfig().getBackendVersion();
  }

  public String getMBEID() {
    // The ID is read from the config parser under the key mobileBackendID, while name and version
    // come from their own config getters.
    return this.mobileBackend.getConfig().getParser().getString("mobileBackendID");
  }
}
