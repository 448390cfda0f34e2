/*
 * The contract SyncHttpConnection fulfils for callers of the sync layer. The tests use it to read
 * status, body, type, length, dates and X-Sync headers after a send.
 */
package oracle.cloud.mobile.sync.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * An HTTP connection to one URL: set the method and request headers, write a body, then read the
 * response.
 */
public interface HttpConnection {
  void connect();

  long getDate();

  long getExpiration();

  String getFile();

  String getHeaderField(String name);

  /**
   * Index-based access pairs with getHeaderFieldKey: the same index gives one field's name and its
   * value.
   */
  String getHeaderField(int index);

  /**
   * ReadTest passes -1 as def and reads X-Sync-Cache-Hit-Count through this method.
   */
  int getHeaderFieldInt(String name, int def);

  String getHeaderFieldKey(int index);

  long getHeaderFieldDate(String name, long def);

  String getHost();

  long getLastModified();

  int getPort();

  String getProtocol();

  String getQuery();

  String getRef();

  /**
   * In SyncHttpConnection this can report a status produced locally, such as 404 on a cache miss
   * or 503 when the service cannot be reached.
   */
  int getResponseCode() throws IOException;

  String getRequestProperty(String key);

  String getURL();

  void disconnect();

  String getRequestMethod();

  String getResponseMessage() throws IOException;

  void setRequestMethod(String method);

  boolean usingProxy();

  void setRequestProperty(String key, String value);

  String getType();

  long getLength();

  String getEncoding();

  DataInputStream openDataInputStream() throws IOException;

  InputStream openInputStream() throws IOException;

  DataOutputStream openDataOutputStream() throws IOException;

  OutputStream openOutputStream();

  /**
   * In SyncHttpConnection, opening the input stream after close throws a RuntimeException, as
   * ReadTest checks.
   */
  void close();

  Map<String, List<String>> getHeaderFields();
}
