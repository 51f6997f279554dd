/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads primitive values on plain streams, big-endian, and strings
 * in the format of DataOutputStream.writeUTF.
 */
public final class PDataStream {

    private PDataStream() {
    }

    public static void writeInt(int value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeInt(value);
    }

    public static void writeLong(long value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeLong(value);
    }

    public static void writeShort(short value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeShort(value);
    }

    public static void writeChar(char value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeChar(value);
    }

    public static void writeFloat(float value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeFloat(value);
    }

    public static void writeDouble(double value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeDouble(value);
    }

    public static void writeUTF(String value, OutputStream os) throws IOException {
        new DataOutputStream(os).writeUTF(value);
    }

    public static int readInt(InputStream is) throws IOException {
        return new DataInputStream(is).readInt();
    }

    public static long readLong(InputStream is) throws IOException {
        return new DataInputStream(is).readLong();
    }

    public static short readShort(InputStream is) throws IOException {
        return new DataInputStream(is).readShort();
    }

    public static char readChar(InputStream is) throws IOException {
        return new DataInputStream(is).readChar();
    }

    public static float readFloat(InputStream is) throws IOException {
        return new DataInputStream(is).readFloat();
    }

    public static double readDouble(InputStream is) throws IOException {
        return new DataInputStream(is).readDouble();
    }

    public static String readUTF(InputStream is) throws IOException {
        return new DataInputStream(is).readUTF();
    }
}
