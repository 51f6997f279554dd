package com.zalnoren.mbs.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class ValuesTest extends InHost {

    @Test
    void eachTypeReadsBack() throws Exception {
        // 90000 characters, and é takes two bytes in modified UTF-8, so the encoded text is 120000
        // bytes, more than DataOutputStream.writeUTF can write at once (65535).
        String longText = "\u00e9xy".repeat(30000);
        // The last argument is the type code; this test pairs 2 with strings, 4 with ints, 6
        // shorts, 8 longs, 10 booleans, 12 bytes, 14 chars, 16 floats, 18 doubles and 20
        // Externalizables.
        db.setValue(n("v", "s"), "text", (byte) 2);
        db.setValue(n("v", "i"), 42);
        db.setValue(n("v", "l"), 1L << 40);
        db.setValue(n("v", "d"), 2.5);
        db.setValue(n("v", "sh"), (short) 7, (byte) 6);
        db.setValue(n("v", "b"), true, (byte) 10);
        db.setValue(n("v", "by"), (byte) -3, (byte) 12);
        db.setValue(n("v", "c"), 'x', (byte) 14);
        db.setValue(n("v", "f"), 1.5f, (byte) 16);
        db.setValue(n("v", "long"), longText, (byte) 2);
        db.setValue(n("a", "s"), new String[] {"a", "b\u00e9"}, (byte) 2);
        db.setValue(n("a", "ls"), new String[] {"a", longText}, (byte) 2);
        db.setValue(n("a", "i"), new int[] {1, -2}, (byte) 4);
        db.setValue(n("a", "sh"), new short[] {3, 4}, (byte) 6);
        db.setValue(n("a", "l"), new long[] {5, 1L << 50}, (byte) 8);
        db.setValue(n("a", "b"), new boolean[] {true, false}, (byte) 10);
        db.setValue(n("a", "by"), new byte[] {9, 8, 7}, (byte) 12);
        db.setValue(n("a", "c"), new char[] {'p', 'q'}, (byte) 14);
        db.setValue(n("a", "f"), new float[] {0.5f}, (byte) 16);
        db.setValue(n("a", "d"), new double[] {0.25, -1}, (byte) 18);

        for (int pass = 0; pass < 2; pass++) { // from the buffer, then from the files
            assertEquals("text", db.getValue(n("v", "s")));
            assertEquals(42, db.getIntValue(n("v", "i")));
            // The untyped getValue gives the boxed Integer, which equals 42.
            assertEquals(42, db.getValue(n("v", "i")));
            assertEquals(1L << 40, db.getLongValue(n("v", "l")));
            assertEquals(2.5, db.getDoubleValue(n("v", "d")));
            assertEquals((short) 7, db.getValue(n("v", "sh")));
            assertEquals(true, db.getValue(n("v", "b")));
            assertEquals((byte) -3, db.getValue(n("v", "by")));
            assertEquals('x', db.getValue(n("v", "c")));
            assertEquals(1.5f, db.getValue(n("v", "f")));
            assertEquals(longText, db.getValue(n("v", "long")));
            assertArrayEquals(new String[] {"a", "b\u00e9"}, (String[]) db.getValue(n("a", "s")));
            assertArrayEquals(new String[] {"a", longText}, (String[]) db.getValue(n("a", "ls")));
            assertArrayEquals(new int[] {1, -2}, (int[]) db.getValue(n("a", "i")));
            assertArrayEquals(new short[] {3, 4}, (short[]) db.getValue(n("a", "sh")));
            assertArrayEquals(new long[] {5, 1L << 50}, (long[]) db.getValue(n("a", "l")));
            assertArrayEquals(new boolean[] {true, false}, (boolean[]) db.getValue(n("a", "b")));
            assertArrayEquals(new byte[] {9, 8, 7}, (byte[]) db.getValue(n("a", "by")));
            assertArrayEquals(new char[] {'p', 'q'}, (char[]) db.getValue(n("a", "c")));
            assertArrayEquals(new float[] {0.5f}, (float[]) db.getValue(n("a", "f")));
            assertArrayEquals(new double[] {0.25, -1}, (double[]) db.getValue(n("a", "d")));
            byte[] part = new byte[5];
            // Copies the first 2 bytes of the stored array into part[1] and part[2] and returns
            // the count; the other slots stay 0.
            assertEquals(2, db.getValue(n("a", "by"), part, 1, 2));
            assertArrayEquals(new byte[] {0, 9, 8, 0, 0}, part);
            db.save();
        }

        // A long string keeps type 2, like a short one.
        assertEquals(2, db.getType(n("v", "long")));
        assertEquals(4, db.getType(n("a", "i")));
        // isArray tells an int array from a plain int.
        assertTrue(db.isArray(n("a", "i")));
        assertFalse(db.isArray(n("v", "i")));
        // A node that only has children, and no value, gives DB.EMPTY.
        assertEquals(DB.EMPTY, db.getType(n("v")));
    }

    @Test
    void mistakesAreRefused() throws Exception {
        db.setValue(n("s"), "text", (byte) 2);
        // The root, the empty path, cannot hold a value.
        IOException root = assertThrows(IOException.class, () -> db.setValue(new String[0], "x", (byte) 2));
        assertEquals("Root node cannot have value", root.getMessage());
        // Type code 22 is refused, and nothing is stored, as the check below shows.
        assertThrows(IllegalArgumentException.class, () -> db.setValue(n("t"), "x", (byte) 22));
        // A string is not converted when read as an int; the call throws instead.
        assertThrows(IllegalArgumentException.class, () -> db.getIntValue(n("s")));
        assertFalse(db.isPresent(n("t")));
    }

    /** A value that writes itself. */
    static class Point implements Externalizable {
        /**
         * writeUTF limits the label to 65535 encoded bytes.
         */
        int x;
        String label;

        /**
         * The tests read values back into instances made with this constructor.
         */
        Point() {
        }

        Point(int x, String label) {
            this.x = x;
            this.label = label;
        }

        public void writeObject(OutputStream os) throws IOException {
            DataOutputStream out = new DataOutputStream(os);
            out.writeInt(x);
            out.writeUTF(label);
        }

        /**
         * Reads the fields in the order writeObject wrote them.
         */
        public void readObject(InputStream is) throws IOException {
            DataInputStream in = new DataInputStream(is);
            x = in.readInt();
            label = in.readUTF();
        }
    }

    /** A value that reads only its tail, to the end of its stream. */
    static class Tail implements Externalizable {
        byte[] tail;

        public void writeObject(OutputStream os) throws IOException {
            os.write(new byte[] {1, 2, 3, 4, 5});
        }

        /**
         * Works only if the stream ends where this value ends: of the 5 bytes written, 2 are
         * skipped and the rest are read to the end.
         */
        public void readObject(InputStream is) throws IOException {
            is.skip(2);
            tail = is.readAllBytes();
        }
    }

    @Test
    void externalizablesReadBackIntoFreshInstances() throws Exception {
        db.setValue(n("t"), new Tail(), (byte) 20);
        db.setValue(n("p"), new Point(3, "three"), (byte) 20);
        db.setValue(n("ps"), new Point[] {new Point(1, "one"), new Point(2, "two")}, (byte) 20);
        for (int pass = 0; pass < 2; pass++) { // from the buffer, then from the files
            Point p = new Point();
            db.getValue(n("p"), p);
            assertEquals(3, p.x);
            assertEquals("three", p.label);
            Point[] ps = {new Point(), new Point()};
            // Each element is read into the instance already in the array, so the array must have
            // one per stored element.
            db.getValue(n("ps"), ps);
            assertEquals("one", ps[0].label);
            assertEquals(2, ps[1].x);
            assertEquals("two", ps[1].label);
            Tail t = new Tail();
            db.getValue(n("t"), t);
            // 5 bytes written minus 2 skipped leaves 3, 4, 5; no bytes of the other values follow
            // in the stream.
            assertArrayEquals(new byte[] {3, 4, 5}, t.tail);
            db.save();
        }
    }
}
