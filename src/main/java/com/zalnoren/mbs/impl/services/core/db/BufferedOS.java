/*
 * Copies bytes from a RandomAccessFile straight into this stream's buffer, writing each full
 * buffer to the wrapped stream.
 */
package com.zalnoren.mbs.impl.services.core.db;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class BufferedOS extends BufferedOutputStream {
  public BufferedOS(OutputStream os) {
    super(os);
  }

  public void read(RandomAccessFile source, int len) throws IOException {
    int rem;
    // Example: with an 8192-byte buffer, count 8000 and len 500, the loop fills 192 bytes and
    // writes the buffer, leaving count at 308.
    while (len > (rem = buf.length - count)) {
      source.readFully(buf, count, rem);
      len -= rem;
      out.write(buf, 0, buf.length);
      count = 0;
    }
    source.readFully(buf, count, len);
    count += len;
  }
}//class
