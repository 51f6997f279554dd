package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hierarchical data store: values are kept in a tree of named nodes, each
 * node addressed by the sequence of the names from the root to it.
 */
public interface DB {

    /** Type of a node without value; the only type whose value can be null. */
    byte EMPTY = 0;

    /** List filter: nodes that have subnodes. */
    byte TYPE_NODE = 0;

    /** List filter: leaf nodes with value. */
    byte TYPE_LEAF = 1;

    /** List filter: all nodes. */
    byte TYPE_ALL = 2;

    /**
     * Checks whether the node with the given name is present.
     */
    boolean isPresent(String[] name) throws IOException;

    /**
     * Deletes the node with the given name with all its subtree if any.
     */
    void delete(String[] name) throws IOException;

    /**
     * Lists the direct subnodes of the given node that are of the given
     * kind: TYPE_NODE, TYPE_LEAF or TYPE_ALL.
     */
    String[] list(String[] name, byte listWhat) throws IOException;

    /**
     * Gets the type of the value of the node.
     */
    byte getType(String[] name) throws IOException;

    /**
     * Checks if the value of the node is an array.
     */
    boolean isArray(String[] name) throws IOException;

    /**
     * Moves the whole subtree of the node under the new parent, or to the
     * root when the new parent is empty.
     */
    void move(String[] name, String[] newparent) throws IOException;

    /**
     * Gets the node with the given name.
     */
    DBNode getNode(String[] name) throws IOException;

    /**
     * Tells whether this DB is critical.
     */
    boolean isCritical();

    /**
     * Tells whether this DB is closed.
     */
    boolean isClosed();

    /**
     * Locks the DB for the calling thread until it calls unlock().
     */
    void lock();

    /**
     * Unlocks the DB locked by lock().
     */
    void unlock();

    /**
     * Saves all modifications to the files.
     */
    void save();

    /**
     * Sets the period of the automatic backup in milliseconds.
     */
    void setAutoBackup(long period);

    /**
     * Gets the period of the automatic backup in milliseconds.
     */
    long getAutoBackup();

    /**
     * Checks if there was an error on loading the DB.
     */
    boolean hasLoadError();

    /**
     * Stores a backup of the DB files in the backup folder of the DB.
     */
    void backup() throws SecurityException;

    /**
     * Writes the files of the DB to the given stream.
     */
    void backup(OutputStream os) throws IOException, SecurityException;

    /**
     * Restores the DB from a stream written by backup(OutputStream).
     */
    void restore(InputStream is) throws IOException, SecurityException;

    /**
     * Gets the value of the node, or null if it has none.
     */
    Object getValue(String[] name) throws IOException;

    /**
     * Reads the value of the node into the given byte array.
     */
    int getValue(String[] name, byte[] byteArray, int off, int length) throws IOException;

    /**
     * Gets value as double.
     */
    double getDoubleValue(String[] name) throws IOException;

    /**
     * Gets value as int.
     */
    int getIntValue(String[] name) throws IOException;

    /**
     * Gets value as long.
     */
    long getLongValue(String[] name) throws IOException;

    /**
     * Reads the value into the given, already created, Externalizable.
     */
    void getValue(String[] name, Externalizable value) throws IOException;

    /**
     * Reads the value into the given, already created, Externalizables.
     */
    void getValue(String[] name, Externalizable[] value) throws IOException;

    /**
     * Sets the value of the node, of the given type.
     */
    void setValue(String[] name, Object val, byte type) throws IOException, SecurityException;

    /**
     * Sets int value of the node.
     */
    void setValue(String[] name, int value) throws IOException, SecurityException;

    /**
     * Sets long value of the node.
     */
    void setValue(String[] name, long value) throws IOException, SecurityException;

    /**
     * Sets double value of the node.
     */
    void setValue(String[] name, double value) throws IOException, SecurityException;

    /**
     * Closes the DB.
     */
    void close();

    /**
     * Forces the DB files to the storage device.
     */
    void synchFileDescriptors();
}
