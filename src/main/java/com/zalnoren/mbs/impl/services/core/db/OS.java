/*
 * Forwards single bytes and byte ranges to a wrapped stream, throwing IOException "Closed"
 * whenever that stream reference is null.
 */
package com.zalnoren.mbs.impl.services.core.db;

import java.io.IOException;
import java.io.OutputStream;

class OS
	extends OutputStream
{
	OutputStream out;

	public OS(OutputStream out)
	{
		this.out = out;
	}

	public void write(int i) throws IOException
	{
		if(out != null)
			out.write(i);
		else
			throw new IOException("Closed");
	}

	/**
	 * Overriding the range write passes whole buffers through instead of OutputStream's default
	 * per-byte loop.
	 */
	public void write(byte []buff, int off, int len) throws IOException
	{
		if(out != null)
			out.write(buff, off, len);
		else
			throw new IOException("Closed");
	}
}
