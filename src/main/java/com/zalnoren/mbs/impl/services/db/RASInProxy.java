package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class RASInProxy extends InputStream {
  RandomAccessFile ras;
  byte[] buffer;
  int pos;
  int all;
  int len = -1;
  boolean eof = false;

  public RASInProxy (RandomAccessFile ras, int bufferSize) {
    this.ras = ras;
    this.buffer = new byte[bufferSize];
  }

  public RASInProxy (RASInProxy proxy) {
    this.ras = proxy.ras;
    this.buffer = proxy.buffer;
  }

  public int read() {
    if (len == 0)
      return -1;

    if (pos == all) {
      if (eof || !fill())
        return -1;
    }

    int res = (int)buffer[pos++] & 0xFF;
    --len;

    return res;
  }

  public int read(byte[] b, int off, int len){
    if (this.len == 0)
      return -1;

    int res = 0;

    if (this.len > 0 && len > this.len) {
      len = this.len;
    }
    do {
      if (pos == all) {
        if (eof || !fill()) {
          if (res == 0) {
            return -1;
          }
          return res;
        }
      }
      int tmp = all - pos;
      if (tmp > len)
        tmp = len;
      System.arraycopy(buffer, pos, b, off, tmp);
      off += tmp;
      pos += tmp;
      res += tmp;
      len -= tmp;
      this.len -= tmp;
    } while (len > 0);

    return res;
  }

  boolean fill() {
    int c = 0;
    all = pos = 0;
    do {
      try {
        c = ras.read(buffer,  all,  buffer.length - all);
      } catch (Exception exc) {
        c = -1;
      }
      if (c <= 0) {
        eof = true;
        break;
      } else
        all += c;
    } while (all != buffer.length);

    return all > 0;
  }
  
  public long skip (long n) throws IOException {
    if (len == 0)
      return -1;

    if (len > 0) {
      if (n > len)
        n = len;
      len -= n;
    }
    
    long tmp = all - pos;
    if (n <= tmp) {
      pos += n;
      return n;
    }

    long skipped = tmp;
    all = pos = 0;
    if (eof)
      return skipped;
      
    n -= tmp;
    long position = ras.getFilePointer();
    tmp = ras.length() - position;
    if (n > tmp) {
      eof = true;
      return skipped + tmp;
    }
    position += n;
    ras.seek(position);
    return skipped + n;
  }

  public void start(long addr, int len) throws IOException {
    ras.seek(addr);
    all = pos = 0;
    eof = false;
    this.len = len;
  }
  
  public void close(){
    len = 0;
  }
}
