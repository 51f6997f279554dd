/*
 * Adapts a RandomAccessFile to OutputStream, sending each write to the file at its current
 * position; closing the proxy leaves the file open.
 */
package com.zalnoren.mbs.impl.services.core.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * OutputStream wrapper over RandomAccessFile.
 */
class RASOutProxy extends OutputStream {
  RandomAccessFile ras;
  
  public RASOutProxy(final RandomAccessFile ras) {
    this.ras = ras;
  }
  
  public void write(final int b) throws IOException {
    ras.write(b);
  }

  /**
   * Overridden so array writes reach the file in one call, instead of the inherited byte-by-byte
   * loop.
   */
  public void write(final byte[] b, final int off, final int len) throws IOException {
    ras.write(b, off, len);
  }
}
