package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a binary batch to a stream, one member at a time.
 *
 * <p>Format (all numbers big-endian as written by {@link DataOutputStream}, all strings with
 * {@code writeUTF}): a batch is a sequence of members, each an int length followed by that many
 * bytes, and ends where the stream ends. A request member holds method, url and protocol, then an
 * int header count and that many name/value pairs, then an int body length (-1 when there is no
 * body) and the body bytes. A response member holds an int status code, then headers and body the
 * same way.
 */
public class BinaryBatchWriter {
  private final DataOutputStream out;

  public BinaryBatchWriter(OutputStream out) {
    this.out = new DataOutputStream(out);
  }

  /** Returns a new member stream; closing it appends the member to this batch. */
  public MemberOutputStream next() throws IOException {
    return new MemberOutputStream(this);
  }

  void writeMember(byte[] bytes, int count) throws IOException {
    out.writeInt(count);
    out.write(bytes, 0, count);
    out.flush();
  }
}
