package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableArray implements Externalizable {
    private Externalizable[] array;

    public ExternalizableArray() {
    }

    public ExternalizableArray(Externalizable[] array) {
        this.array = array;
    }

    /**
     * Deserializes an object with the given stream
     * @param iStream the given stream
     * @exception Exception
     */
    public void readObject(InputStream iStream) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i].readObject(iStream);
        }
    }

    /**
     * Serializes a given object to the given stream
     * @param oStream the given stream
     * @exception Exception
     */
    public void writeObject(OutputStream oStream) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i].writeObject(oStream);
        }
    }
}
