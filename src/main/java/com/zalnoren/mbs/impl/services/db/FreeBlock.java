package com.zalnoren.mbs.impl.services.db;

/**
 * A class that represents index extent.
 */
class FreeBlock {
	/** The beginning address of the extent. */
	protected long address;
	/** SIZE in bytes that determines the extent. */
	protected int size;
	
	/**
	 * Initializes a new FreeBlock object with the given beginning address and
	 * size.
	 *
	 * @param addr the beginning address.
	 * @param size the size in bytes that determines the extent.
	 */
	public FreeBlock(long addr, int size) {
		address = addr;
		this.size = size;
	}
	
	/**
	 * Returns the address of the next extent.
	 *
	 * @return The beginning address of the next extent.
	 */
	public long getNext() {
		return address + size;
	}
	
	public String toString() {
		return "{address " + address + " : size " + size + "}";
	}
	
}
