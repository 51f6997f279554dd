/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.hash;

/**
 * Not synchronized hash map from int keys to objects, with open addressing.
 * The values are kept in the public array values, at the slots of their keys;
 * free slots hold null.
 */
public class HashIntObjNS {

    public Object[] values;

    private int[] keys;
    private boolean[] used;
    private int size;
    private final double loadFactor;

    public HashIntObjNS(int capacity) {
        this(capacity, 0.75);
    }

    public HashIntObjNS(int capacity, double loadFactor) {
        this.loadFactor = loadFactor;
        init(Math.max(capacity, 2));
    }

    private void init(int capacity) {
        values = new Object[capacity];
        keys = new int[capacity];
        used = new boolean[capacity];
        size = 0;
    }

    private int slot(int key) {
        int i = (key & 0x7fffffff) % keys.length;
        while (used[i] && keys[i] != key) {
            i = (i + 1) % keys.length;
        }
        return i;
    }

    public Object get(int key) {
        int i = slot(key);
        return used[i] ? values[i] : null;
    }

    public Object put(int key, Object value) {
        int i = slot(key);
        Object old = values[i];
        if (!used[i]) {
            if (size + 1 > keys.length * loadFactor) {
                rehash(keys.length * 2 + 1);
                return put(key, value);
            }
            used[i] = true;
            keys[i] = key;
            size++;
        }
        values[i] = value;
        return old;
    }

    public Object remove(int key) {
        int i = slot(key);
        if (!used[i]) {
            return null;
        }
        Object old = values[i];
        used[i] = false;
        values[i] = null;
        size--;
        // move back the entries of the probe sequence that follows the freed slot
        for (int j = (i + 1) % keys.length; used[j]; j = (j + 1) % keys.length) {
            int k = keys[j];
            Object v = values[j];
            used[j] = false;
            values[j] = null;
            size--;
            put(k, v);
        }
        return old;
    }

    public int size() {
        return size;
    }

    private void rehash(int capacity) {
        int[] oldKeys = keys;
        Object[] oldValues = values;
        boolean[] oldUsed = used;
        init(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                put(oldKeys[i], oldValues[i]);
            }
        }
    }
}
