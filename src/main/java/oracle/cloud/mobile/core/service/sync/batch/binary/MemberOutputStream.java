/*
 * Collects one member in memory and, on close, appends it to its BinaryBatchWriter behind a length
 * prefix. The static writers lay out a request or response in the order MemberInputStream reads
 * back. All writing must finish before close, since bytes written afterwards never reach the
 * batch.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/** Buffers one batch member; {@link #close()} writes it into its batch, once. */
public class MemberOutputStream extends ByteArrayOutputStream {
  private final BinaryBatchWriter batch;
  private boolean closed;

  MemberOutputStream(BinaryBatchWriter batch) {
    this.batch = batch;
  }

  @Override
  public synchronized void close() throws IOException {
    // The flag makes a second close a no-op, so the member is never appended twice.
    if (closed) {
      return;
    }
    closed = true;
    batch.writeMember(buf, count);
  }

  public static void writeHttpRequest(MemberOutputStream out, BinaryHttpRequest request)
      throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeUTF(request.getMethod());
    data.writeUTF(request.getUrl().toString());
    data.writeUTF(request.protocol);
    writeHeadersAndBody(data, request.getHeaders(), request.getBody());
  }

  public static void writeHttpResponse(MemberOutputStream out, BinaryHttpResponse response)
      throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(response.getCode());
    writeHeadersAndBody(data, response.getHeaders(), response.getBody());
  }

  private static void writeHeadersAndBody(
      DataOutputStream data, Map<String, String> headers, byte[] body) throws IOException {
    // Null headers are written as count 0, so they read back as an empty map rather than null.
    data.writeInt(headers == null ? 0 : headers.size());
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        data.writeUTF(header.getKey());
        data.writeUTF(header.getValue());
      }
    }
    // A null body is marked by -1, as readBody expects. Every string goes through writeUTF, which
    // refuses one whose encoding exceeds 65535 bytes.
    data.writeInt(body == null ? -1 : body.length);
    if (body != null) {
      data.write(body);
    }
    data.flush();
  }
}
