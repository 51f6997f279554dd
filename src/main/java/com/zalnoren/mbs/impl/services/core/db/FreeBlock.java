package com.zalnoren.mbs.impl.services.core.db;

class FreeBlock {
    protected long address;

    protected int size;

    /**
     * C'tor
     * 
     * @param addr
     *            free block address
     * @param size
     *            free block size
     */
    public FreeBlock(long addr, int size) {
        address = addr;
        this.size = size;
    }

    /**
     * Gets the address right after this block.
     * 
     * @return the address, where the next node of the current one could start
     *         (if had one) according to the current ones size
     */
    public long getNext() {
        return address + size;
    }

    /**
     * Getter method of the object representation
     * 
     * @return String
     */
    public String toString() {
        return "{address " + address + " : size " + size + "}";
    }
}
