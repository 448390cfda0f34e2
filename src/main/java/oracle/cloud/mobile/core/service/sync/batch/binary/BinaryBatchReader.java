package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the members of a binary batch (format described in {@link BinaryBatchWriter}). */
public class BinaryBatchReader {
  private final DataInputStream in;

  public BinaryBatchReader(InputStream in) {
    this.in = new DataInputStream(in);
  }

  /** Reads the next member; throws {@link EOFException} when the batch has no more. */
  public MemberInputStream next() throws IOException {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    return new MemberInputStream(bytes);
  }
}
