/*
 * Parses one batch member's bytes, as handed out by BinaryBatchReader, into a BinaryHttpRequest or
 * BinaryHttpResponse. Fields are read in the order MemberOutputStream writes them. Nothing in the
 * bytes marks which kind a member holds, so the caller must pick the right parser.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The bytes of one batch member, with parsers for the request and response it may hold. */
public class MemberInputStream extends ByteArrayInputStream {
  MemberInputStream(byte[] bytes) {
    super(bytes);
  }

  public static BinaryHttpResponse readHttpResponse(MemberInputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    int code = data.readInt();
    Map<String, String> headers = readHeaders(data);
    return new BinaryHttpResponse(code, headers, readBody(data));
  }

  public static BinaryHttpRequest readHttpRequest(MemberInputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    String method = data.readUTF();
    String url = data.readUTF();
    String protocol = data.readUTF();
    Map<String, String> headers = readHeaders(data);
    try {
      return new BinaryHttpRequest(method, new URI(url), headers, readBody(data), protocol);
    } catch (URISyntaxException e) {
      // A malformed URL string surfaces as IOException, so callers handle one exception type.
      throw new IOException("Bad request URL " + url, e);
    }
  }

  /**
   * A LinkedHashMap keeps wire order; a repeated name keeps its first position but takes the later
   * value.
   */
  private static Map<String, String> readHeaders(DataInputStream data) throws IOException {
    int count = data.readInt();
    Map<String, String> headers = new LinkedHashMap<String, String>();
    for (int i = 0; i < count; i++) {
      headers.put(data.readUTF(), data.readUTF());
    }
    return headers;
  }

  /**
   * Any negative length gives null, so a null body round-trips, and 0 gives an empty array. For
   * example, length bytes 00 00 00 03 followed by three bytes yield exactly those three bytes.
   */
  private static byte[] readBody(DataInputStream data) throws IOException {
    int length = data.readInt();
    if (length < 0) {
      return null;
    }
    byte[] body = new byte[length];
    data.readFully(body);
    return body;
  }
}
