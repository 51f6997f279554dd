/*
 * Collects written bytes in 4096-byte pages, moving each full page into buffers and counting it in
 * counter. write(Externalizable) adds a record with a zero header and a name, stores its length
 * and position in the InfoElement, and rolls the pages back if it fails. lock and unlock let one
 * thread at a time hold the stream.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.OutputStream;
import java.util.ArrayList;

class ByteArrayOS extends OutputStream {
	int offset = 0;
	int counter = 0;
	int stored = 0;
	int iteration = 0;
	byte[] buffer = new byte[4096];
	ArrayList<byte[]> buffers;
	boolean shared = false;

	static int max1 = 50;
	static int max2 = 200;

	/**
	 * True once max1 or more pages have filled since stored; a limit of zero or less disables it.
	 */
	boolean checkMax1(){
		return max1 > 0 && counter - stored >= max1;
	}

	boolean checkMax2(){
		return max2 > 0 && counter - stored >= max2;
	}

	public void write(byte[] b, int off, int len) {
		// len1 is the overflow past this page. With offset 4000 and len 200 it is 104: 96 bytes
		// finish the page and 104 go to a new one.
		int len1 = len - (buffer.length - offset);
		if (len1 < 0) {
			System.arraycopy(b, off, buffer, offset, len);
			offset += len;
			return;
		}
		System.arraycopy(b, off, buffer, offset, buffer.length - offset);
		newBuffer();
		write(b, off + (len - len1), len1);
	}

	public void write(int b) {
		buffer[offset] = (byte)b;
		if (++offset == buffer.length)
			newBuffer();
	}
	
	void newBuffer(){
		String ctx = DBActivator.resman == null ? null : 
			DBActivator.resman.switchToBundleContext(DBActivator.context.getBundle());
		try {
			if (buffers == null)
				buffers = new ArrayList<byte[]>(3);
			buffers.add(buffer);
			buffer = new byte[4096];
			offset = 0;
			counter++;
			shared = false;
		} finally {
			if (ctx != null)
    			DBActivator.resman.switchToContext(ctx);			
		}
	}
	
    final static byte[] nulls = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0,
									0, 0, 0, 0, 0};

    public int write(Externalizable obj, InfoElement info) throws java.lang.Exception {
		// With 14 or fewer bytes free, the page is padded out so the 13-byte header starts on a
		// fresh page.
		if (offset > 4081)
			write(nulls, 0, 4096 - offset);
		byte[] err_buffer = buffer;
		int err_off = offset;
		int err_counter = counter;
		write(nulls, 0, 13);
		PDataStream.writeUTF(info.name, this);
		OS os = new OS(this);
		boolean ok = false;
		try {
			obj.writeObject(os);			
			byte[] newBuffer = buffer;
			int new_offset = offset;
			buffer = err_buffer;
			offset = err_off;
			// Counts bytes after the header up to the current end. On the same page, err_off 100
			// and new_offset 400 give 287.
			int datalen = (counter - err_counter) * buffer.length
					- (err_off + 13 - new_offset);
			info.address = info.db.getNewAddress(datalen);
			ok = true;
			buffer = newBuffer;
			offset = new_offset;
			info.dataIteration = iteration;
			info.dataIndex = err_counter;
			info.dataOff = err_off;
			return datalen;
		} finally {
			os.out = null;
			if (!ok){
				// Drops the pages added since the record began and returns to its starting page.
				if (err_counter != counter){
					int i = buffers.size() - 1;
					while(counter > err_counter){
						buffers.remove(i--);
						counter--;
					}
					buffer = err_buffer;
				}					
				offset = err_off;
			}
		}
	}

	boolean locked = false;
	int waiting = 0;
	
	synchronized void lock(){
		while (locked)
	    	try{
	    		waiting ++;
	    		wait();	    	
	    	} catch (Exception e) {
	    	} finally {
	    		waiting -- ;
	    	}
	    locked = true;		
	}
	
	synchronized void unlock(){
		locked = false;
		if (waiting > 0)
			notifyAll();
	}
}
