/*
 * Writes and reads a sequence of Externalizable elements by delegating to each one in array order,
 * with no length or type header, so the reading side must already hold matching element instances.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableArray implements Externalizable {
    private Externalizable[] array;

    public ExternalizableArray() {}

    public ExternalizableArray(final Externalizable[] array) {
        this.array = array;
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i].writeObject(oStream);
        }
    }

    /**
     * Fills the existing elements in place; no elements are created here.
     */
    public void readObject(final InputStream iStream) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i].readObject(iStream);
        }
    }
}
