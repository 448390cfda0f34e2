package oracle.cloud.mobile.sync.internal.store;

/**
 * A JSON resource is an OBJECT, any other a FILE.
 */
public enum ResourceType {
  OBJECT,
  FILE
}
