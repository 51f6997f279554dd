/*
 * Reads a RandomAccessFile as an InputStream through a fixed-size byte buffer, and can be limited
 * to a region of the file. start seeks to an address and sets a byte budget in len. Reads and
 * skips count that budget down, and the stream ends when it reaches 0. fill reloads the buffer
 * from the file's current position. close only zeroes the budget and leaves the file open.
 */
package com.zalnoren.mbs.impl.services.core.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * InputStream wrapper over RandomAccessFile.
 */
class RASInProxy extends InputStream {
  RandomAccessFile ras;
  int pos;
  /**
   * -1 means no byte limit, a positive value is the bytes left in the region, and 0 ends the
   * stream.
   */
  int len = -1;
  int all;
  byte[] buffer;
  boolean eof = false;
  
  public RASInProxy(final RandomAccessFile ras, final int size) {
    this.ras = ras;
    buffer = new byte[size];
  }

  /**
   * Shares the file and buffer of old, but starts with an empty buffer and no limit until start is
   * called.
   */
  public RASInProxy(final RASInProxy old) {
    this.ras = old.ras;
    buffer = old.buffer;
  }
  
  public int read() {
    if (len == 0) {
      return -1;
    }
    if ((pos == all) && (eof || !fill())) {
      return -1;
    }
    int read = buffer[pos++] & 0xff;
    len--;
    return read;
  }

  public int read(final byte[] b, int off, int len) {
    if (this.len == 0) {
      return -1;
    }
    int read = 0;
    // Clamps the request only when a limit is set; for example, asking for 100 with 30 left reads
    // at most 30.
    if (this.len > 0 && len > this.len) {
      len = this.len;
    }
    do {
      if ((pos == all) && (eof || !fill())) {
        if (read == 0) {
          return -1;
        }
        return read;
      }
      int toCopy = all - pos;
      if (toCopy > len) {
        toCopy = len;
      }
      System.arraycopy(buffer, pos, b, off, toCopy);
      off += toCopy;
      pos += toCopy;
      read += toCopy;
      len -= toCopy;
      this.len -= toCopy;
    } while (len > 0);
    return read;
  }
  
  /**
   * Loops because RandomAccessFile.read may return fewer bytes than asked; a read error is logged
   * and treated as end of file.
   */
  boolean fill() {
    all = pos = 0;
    int read;
    do {
      try {
        read = ras.read(buffer, all, buffer.length - all);
      } catch (Exception e) {
        DBImpl.log.error("Error reading from db random access file", e);
        read = -1;
      }
      if (read <= 0) {
        eof = true;
        break;
      }
      all += read;
    } while (all != buffer.length);
    return all > 0;
  }

  public long skip(long toSkip) throws IOException {
    if (len == 0) {
      return -1;
    }
    if (len > 0 && toSkip > len) {
      toSkip = len;
    }
    if (len > 0) {
      len -= toSkip;
    }
    // Bytes still in the buffer: if the skip fits, only pos moves, otherwise the buffer is dropped
    // and the file pointer moves past the rest.
    long left = all - pos;
    if (toSkip <= left) {
      pos += toSkip;
      return toSkip;
    }
    long skipped = left;
    all = pos = 0;
    if (eof) {
      return skipped;
    }
    toSkip -= left;
   
    long fpos = ras.getFilePointer();
    left = ras.length() - fpos;
    // For example, with 50 bytes left in the file and 80 requested, this returns skipped + 50 and
    // sets eof.
    if (toSkip > left) {
      eof = true;
      return skipped + left;
    }
    ras.seek(fpos + toSkip);
    return skipped + toSkip;
  }

  /**
   * Drops buffered data so the next read refills from address.
   */
  public void start(final long address, final int len) throws IOException {
    ras.seek(address);
    all = pos = 0;
    eof = false;
    this.len = len;
  }

  public void close() {
    len = 0;
  }

}
