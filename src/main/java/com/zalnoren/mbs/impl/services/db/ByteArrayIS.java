/*
 * Reads a byte range spread over a chain of arrays: the current array from off, then each list
 * entry from index onward. len counts unread bytes, and when it reaches zero or the chain runs
 * out, close is called and reads return -1. init must come before any read.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

class ByteArrayIS extends InputStream {
	byte[] buffer;
	ArrayList<byte[]> buffers;
	int off;
	int len;
	int index;
	
	public void init(byte[] buf, int off, int len, ArrayList<byte[]> list){
		this.buffer = buf;
		this.off = off;
		this.len = len;
		this.buffers = list;
		index = 0;
	}
	
	public void close(){
		buffer = null;
		buffers = null;
	}
	
	public int read() {
		if (buffer == null)
			return -1;
		// The mask returns bytes 128..255 as positive ints, so they are never confused with -1.
		int retval = buffer[off++] & 0xFF;
		if (--len == 0) close();
		else if (off == buffer.length)
			if (index == buffers.size()) close();
			else {
				buffer = buffers.get(index++);
				off = 0;
			}
		return retval;
	}
	
	public int read(byte[] b, int bOff, int bLen) {
		if (buffer == null)
			return -1;
		int retval = 0;
		int toCopy;
		if (bLen > len)
			bLen = len;
		do {
			// Take what fits in the rest of the current array; if more is wanted, carry on at
			// offset 0 of the next list entry.
			toCopy = bLen > buffer.length - off ?
					buffer.length - off : bLen;
			System.arraycopy(buffer, off, b, bOff, toCopy);
			retval += toCopy; bLen -= toCopy;
			len -= toCopy;
			if (bLen <= 0) break;
			else {
				bOff += toCopy;
				buffer = buffers.get(index++);
				off = 0;
			}
		} while (true);
		if (len == 0)
			close();
		else if ((off += toCopy) == buffer.length) {
			buffer = buffers.get(index++);
			off = 0;
		}
		return retval;
	}

	public int save(int bLen, RandomAccessFile ras) throws IOException {
		if (buffer == null)
			return -1;
		int retval = 0;
		int toSave;
		if (bLen > len)
			bLen = len;
		do {
			toSave = bLen > buffer.length - off ?
					buffer.length - off : bLen;
			ras.write(buffer, off, toSave);
			retval += toSave; bLen -= toSave;
			len -= toSave;
			if (bLen <= 0) break;
			else {
				buffer = buffers.get(index++);
				off = 0;
			}
		} while (true);
		if (len == 0)
			close();
		if (len == 0)
			close();
		else if ((off += toSave) == buffer.length) {
			buffer = buffers.get(index++);
			off = 0;
		}
		return retval;		
	}
}
