package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * A node of a {@link DB}.
 */
public interface DBNode {

    /**
     * Returns the name of the node.
     */
    String getName();

    /**
     * Returns the next sibling of the node, or null.
     */
    DBNode next() throws IOException;

    /**
     * Returns the first child of the node, or null.
     */
    DBNode firstChild() throws IOException;

    /**
     * Returns the parent node, or null for a top node.
     */
    DBNode parent() throws IOException;

    /**
     * Returns the value of this node, or null if it has none.
     */
    Object getValue() throws IOException;

    /**
     * Returns the int value of this node.
     */
    int getIntValue() throws IOException;

    /**
     * Returns the long value of this node.
     */
    long getLongValue() throws IOException;

    /**
     * Returns the double value of this node.
     */
    double getDoubleValue() throws IOException;

    /**
     * Reads the value into the given, already created, Externalizable.
     */
    void getValue(Externalizable v) throws IOException;

    /**
     * Copies the value to the byte array; returns the number of bytes
     * copied, or -1 if the node has no value.
     */
    int getValue(byte[] dst, int off, int len_or_max) throws IOException;

    /**
     * Sets the value of this node, of the given type.
     */
    void setValue(Object value, int type) throws IOException;

    /**
     * Sets int value of this node.
     */
    void setValue(int value) throws IOException;

    /**
     * Sets long value of this node.
     */
    void setValue(long value) throws IOException;

    /**
     * Sets double value of this node.
     */
    void setValue(double value) throws IOException;

    /**
     * Returns the type of the value, without the array flag.
     */
    byte getType();

    /**
     * Deletes this node with its subtree.
     */
    void delete() throws IOException;

    /**
     * Deletes the siblings before this node.
     */
    void deleteAllBefore() throws IOException;

    /**
     * Tells whether the node exists and may be used.
     */
    boolean isValid();

    /**
     * Finds the child with the given name, or null.
     */
    DBNode find(String name) throws IOException;
}
