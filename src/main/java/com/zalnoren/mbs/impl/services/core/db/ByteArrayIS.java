/*
 * Reads a byte sequence spread over a first array and a list of further arrays, as a stream that
 * stops after len bytes. init sets the starting array, offset, byte limit and follow-up arrays,
 * and resets index to the first follow-up array. Reads move through the arrays in list order and
 * call close once the limit or the list is used up, after which every read returns -1. save writes
 * bytes to a RandomAccessFile using the same position state, so reads and saves can be mixed on
 * one instance.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

class ByteArrayIS extends InputStream {
  byte[] buffer;
  ArrayList<byte[]> buffers;
  int off, len, index;

  public void init(byte[] buffer, int off, int len, ArrayList<byte[]> buffers) {
    this.buffer = buffer;
    this.off = off;
    this.len = len;
    this.buffers = buffers;
    index = 0;
  }

  public void close() {
    buffer = null;
    buffers = null;
  }

  public int read() {
    if (buffer == null)
      return -1;
    // Masking with 0xff returns bytes as 0..255, which keeps -1 free to mean end of stream.
    int b = buffer[off++] & 0xff;
    if (--len == 0)
      close();
    else if (off == buffer.length) {
      if (index == buffers.size())
        close();
      else {
        buffer = buffers.get(index++);
        off = 0;
      }
    }
    return b;
  }

  public int read(byte b[], int offset, int len) {
    if (buffer == null)
      return -1;
    int read = 0;
    // A request larger than what remains is cut down: asking for 100 bytes with 40 left copies 40.
    if (len > this.len)
      len = this.len;
    final int initialLen = len;
    while (true) {
      // Copies at most what remains in the current array; with off 4000 in a 4096-byte array, 96
      // bytes are copied before moving to the next array.
      int tocopy = len > buffer.length - off ? buffer.length - off : len;
      System.arraycopy(buffer, off, b, offset, tocopy);
      read += tocopy;
      len -= tocopy;
      this.len -= tocopy;
      if (len <= 0) {
        if (this.len == 0)
          close();
        else if ((off += tocopy) == buffer.length) {
          buffer = buffers.get(index++);
          off = 0;
        }
        break;
      }
      else {
        offset += tocopy;
      }
      if (index == buffers.size()) {
        DBImpl.log.error(NLS.fmt("Error while reading big data with length {0}, read {1} bytes, number of buffers is {2} - all buffers read and still {3} more bytes.", String.valueOf(initialLen), String.valueOf(read), String.valueOf(buffers.size()), String.valueOf(len)), new IllegalArgumentException());
        close();
        break;
      }
      buffer = buffers.get(index++);
      off = 0;
    }
    return read;
  }

  public int save(int len, RandomAccessFile ras) throws IOException {
    if (buffer == null)
      return -1;
    int saved = 0;
    if (len > this.len)
      len = this.len;
    int tosave;
    while (true) {
      // Same per-array split as in read: each pass writes at most the rest of the current array to
      // the file.
      tosave = len > buffer.length - off ? buffer.length - off : len;
      ras.write(buffer, off, tosave);
      saved += tosave;
      len -= tosave;
      this.len -= tosave;
      if (len <= 0) {
        break;
      }
      buffer = buffers.get(index++);
      off = 0;
    }
    if (this.len == 0) {
      close();
    }
    if (this.len == 0)
      close();
    else if ((off += tosave) == buffer.length) {
      buffer = buffers.get(index++);
      off = 0;
    }
    return saved;
  }
}
