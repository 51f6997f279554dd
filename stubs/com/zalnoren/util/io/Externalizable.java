/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes its own state to a stream and reads it back.
 */
public interface Externalizable {

    void writeObject(OutputStream oStream) throws Exception;

    void readObject(InputStream iStream) throws Exception;
}
