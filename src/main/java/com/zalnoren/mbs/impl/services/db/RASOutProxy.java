/*
 * Adapts a RandomAccessFile into an OutputStream, so each write lands at the file's current
 * pointer and advances it.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class RASOutProxy extends OutputStream {
  RandomAccessFile ras;

  public RASOutProxy(RandomAccessFile ras) {
    this.ras = ras;
  }

  public void write(int b) throws IOException {
    ras.write(b);
  }

  /**
   * Overridden so a byte range reaches the file in one call instead of OutputStream's default
   * byte-by-byte loop.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    ras.write(b, off, len);
  }
}
