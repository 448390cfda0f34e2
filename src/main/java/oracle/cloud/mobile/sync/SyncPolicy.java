package oracle.cloud.mobile.sync;

/**
 * How the synchronizer reads, keeps and writes one resource. The codes are the ones that
 * SyncHttpConnection maps the X-Sync-* header values to; a new policy holds the defaults.
 */
public class SyncPolicy {
  private int fetchPolicy = 102;
  private int evictionPolicy = 301;
  private int expirationPolicy = 201;
  private int expireAfter;
  private int updatePolicy = 400;
  private int conflictResolutionPolicy = 502;
  private boolean noCache;

  public int getFetchPolicy() {
    return fetchPolicy;
  }

  public void setFetchPolicy(int fetchPolicy) {
    this.fetchPolicy = fetchPolicy;
  }

  public int getEvictionPolicy() {
    return evictionPolicy;
  }

  public void setEvictionPolicy(int evictionPolicy) {
    this.evictionPolicy = evictionPolicy;
  }

  public int getExpirationPolicy() {
    return expirationPolicy;
  }

  public void setExpirationPolicy(int expirationPolicy) {
    this.expirationPolicy = expirationPolicy;
  }

  /** In seconds after the last sync, under expiration policy 202. */
  public int getExpireAfter() {
    return expireAfter;
  }

  public void setExpireAfter(int expireAfter) {
    this.expireAfter = expireAfter;
  }

  public int getUpdatePolicy() {
    return updatePolicy;
  }

  public void setUpdatePolicy(int updatePolicy) {
    this.updatePolicy = updatePolicy;
  }

  public int getConflictResolutionPolicy() {
    return conflictResolutionPolicy;
  }

  public void setConflictResolutionPolicy(int conflictResolutionPolicy) {
    this.conflictResolutionPolicy = conflictResolutionPolicy;
  }

  public boolean isNoCache() {
    return noCache;
  }

  public void setNoCache(boolean noCache) {
    this.noCache = noCache;
  }
}
