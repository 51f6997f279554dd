/*
 * Copies bytes from a RandomAccessFile straight into the inherited buffer, passing each filled
 * buffer to the wrapped stream; the tail stays buffered until flushed.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class BufferedOS extends BufferedOutputStream {
	public BufferedOS(OutputStream out) {
		super(out);
	}

	public void read(RandomAccessFile ras, int len) throws IOException {
		int space;
		while (len > (space = buf.length - count)) {
			ras.readFully(buf, count, space); len -= space;
			out.write(buf, 0, buf.length); count = 0;
		}
		ras.readFully(buf, count, len); count += len;
	}
}
