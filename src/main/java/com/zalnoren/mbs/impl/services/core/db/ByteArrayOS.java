/*
 * Collects written bytes in 4096-byte arrays, moving each full array into buffers and counting it
 * in counter, so any byte's position is an array index plus an offset. write(Externalizable,
 * InfoElement) lays out one record as 13 zero bytes, the UTF name and then the object's data. It
 * computes the record's length, asks the element's db for an address and stores the record's start
 * position in the element, undoing its own writes if anything fails. lock and unlock give callers
 * a wait/notify lock around the stream.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.OutputStream;
import java.util.ArrayList;

class ByteArrayOS extends OutputStream {
  int offset = 0,
          counter = 0, stored = 0, iteration = 0;
  byte[] buffer = new byte[4096];
  ArrayList<byte[]> buffers;
  boolean shared = false;
  /**
   * A value of 0 or less turns the matching check off.
   */
  static int max1 = 50, max2 = 200;

  /**
   * True once at least max1 more arrays have been filled than the stored count.
   */
  boolean checkMax1() {
    return max1 > 0 && counter - stored >= max1;
  }

  boolean checkMax2() {
    return max2 > 0 && counter - stored >= max2;
  }

  public void write(byte b[], int off, int len) {
    int inBuffer = buffer.length - offset;
    int len1 = len - inBuffer;
    // len1 is the part that does not fit; when the data exactly fills the array, len1 is 0, so a
    // new array is started and the recursive call writes nothing.
    if (len1 < 0) {
      System.arraycopy(b, off, buffer, offset, len);
      offset += len;
    } else {
      System.arraycopy(b, off, buffer, offset, inBuffer);
      newBuffer();
      write(b, off + inBuffer, len1);
    }
  }

  public void write(int i) {
    buffer[offset] = (byte) i;
    if (++offset == buffer.length)
      newBuffer();
  }

  void newBuffer() {
    if (buffers == null)
      buffers = new ArrayList<byte[]>(3);
    buffers.add(buffer);
    buffer = new byte[4096];
    offset = 0;
    ++counter;
    shared = false;
  }

  final static byte[] nulls = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  public int write(Externalizable e, InfoElement ie) throws Exception {
    // With fewer than 15 bytes left, the rest of the array is zero-filled so the 13-byte header
    // starts in a fresh array.
    if (offset > 4096 - 15) {
      write(nulls, 0, 4096 - offset);
    }

    byte[] errBuffer = buffer;
    int errOff = offset;
    int errCounter = counter;

    write(nulls, 0, 13);
    PDataStream.writeUTF(ie.name, this);
    OS os = new OS(this);
    boolean ok = false;
    int datalen;
    try {
      e.writeObject(os);
      byte[] newBuff = buffer;
      int newOff = offset;
      buffer = errBuffer;
      offset = errOff;
      // Length from the end of the header to the current position: starting at offset 4000, with
      // one new array and now at 200, it is 4096 - (4000 + 13 - 200) = 283.
      datalen = buffer.length * (counter - errCounter) - (errOff + 13 - newOff);
      ie.address = ie.db.getNewAddress(datalen);
      ok = true;
      buffer = newBuff;
      offset = newOff;
    } finally {
      os.out = null;
      if (!ok) {
        // On failure, arrays appended since the start are removed; the starting array is among
        // them because it was appended when it filled, so it is then made current again.
        if (errCounter != counter) {
          int i = buffers.size() - 1;
          while (counter > errCounter) {
            buffers.remove(i--);
            --counter;
          }
          buffer = errBuffer;
        }
        offset = errOff;
      }
    }
    ie.dataIteration = iteration;
    ie.dataIndex = errCounter;
    ie.dataOff = errOff;

    return datalen;
  }

  boolean locked = false;
  int waiting = 0;
  Thread locker;

  synchronized void lock() {
    while (locked)
      try {
        ++waiting;
        long startTime = System.currentTimeMillis();
        // Waits at most 60 seconds per round and logs when the lock was still held after more than
        // 50 seconds; exceptions from wait are ignored and the loop retries.
        wait(60000);
        if (locked) {
          long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
          if (elapsedTime > 50) {
            DBImpl.log.error(NLS.fmt("Cannot acquire buffer lock in {0} seconds, because its locked by {1}.", Long.valueOf(elapsedTime), locker), null);
          }
        }
      } catch (Exception e) {
      } finally {
        --waiting;
      }
    locked = true;
    locker = Thread.currentThread();
  }

  synchronized void unlock() {
    locked = false;
    locker = null;
    // notifyAll runs only when some thread has counted itself in waiting.
    if (waiting > 0)
      notifyAll();
  }
}
