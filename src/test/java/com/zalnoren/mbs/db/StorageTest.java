/*
 * Restarts hosts on one storage folder to check that values, deletions and backups persist and
 * that a lock holds other threads back. It also checks that stream backup and restore round-trip
 * and keep the files on failure, and that saving after mass deletion shrinks the data file.
 */
package com.zalnoren.mbs.db;

import static com.zalnoren.mbs.db.InHost.n;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @TempDir
    File storage;

    /**
     * The first host writes a value of type code 2, an int, a value of type code 8, and a node it
     * then deletes. A second host on the same folder must read them back and report no load error.
     */
    void valuesSurviveRestart(String... props) throws Exception {
        try (Host host = new Host(storage, props)) {
            DB db = host.db();
            db.setValue(n("k", "s"), "kept", (byte) 2);
            db.setValue(n("k", "i"), 7);
            db.setValue(n("k", "a"), new long[] {1, 2}, (byte) 8);
            db.setValue(n("gone"), 1);
            db.delete(n("gone"));
        }
        try (Host host = new Host(storage, props)) {
            DB db = host.db();
            assertEquals("kept", db.getValue(n("k", "s")));
            assertEquals(7, db.getIntValue(n("k", "i")));
            assertArrayEquals(new long[] {1, 2}, (long[]) db.getValue(n("k", "a")));
            assertFalse(db.isPresent(n("gone")));
            assertFalse(db.hasLoadError());
        }
    }

    @Test
    void bufferedValuesSurviveRestart() throws Exception {
        valuesSurviveRestart();
    }

    @Test
    void unbufferedValuesSurviveRestart() throws Exception {
        // Same check with "mbs.db.buffered" set to "false".
        valuesSurviveRestart("mbs.db.buffered", "false");
    }

    @Test
    void lockKeepsOtherThreadsOut() throws Exception {
        try (Host host = new Host(storage)) {
            DB db = host.db();
            CountDownLatch written = new CountDownLatch(1);
            db.lock();
            Thread other = new Thread(() -> {
                try {
                    db.setValue(n("x"), 1);
                    written.countDown();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            other.start();
            // The other thread's setValue must still be waiting after 500 ms, since this thread
            // holds the lock.
            assertFalse(written.await(500, TimeUnit.MILLISECONDS));
            db.unlock();
            // If setValue threw, the latch is never counted down and this wait fails after five
            // seconds.
            assertTrue(written.await(5, TimeUnit.SECONDS));
            assertEquals(1, db.getIntValue(n("x")));
        }
    }

    @Test
    void damagedIndexIsRestoredFromBackup() throws Exception {
        File index;
        try (Host host = new Host(storage)) {
            DB db = host.db();
            db.setValue(n("x"), 1);
            db.backup();
            // This second write is not in the backup, which already holds two files.
            db.setValue(n("x"), 2);
            index = new File(host.data(), "index");
            assertEquals(2, new File(host.data(), "backup").list().length);
        }
        // Once the host is stopped, the index is overwritten with three bytes.
        Files.write(index.toPath(), new byte[] {1, 2, 3});
        try (Host host = new Host(storage)) {
            DB db = host.db();
            assertTrue(db.hasLoadError());
            // The load error is reported and the value comes from the backup, so the write made
            // after the backup is lost.
            assertEquals(1, db.getIntValue(n("x")));
        }
    }

    @Test
    void streamBackupIsRestored() throws Exception {
        try (Host host = new Host(storage)) {
            DB db = host.db();
            db.setValue(n("x"), 1);
            db.setValue(n("y"), "old", (byte) 2);
            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            db.backup(archive);
            db.setValue(n("x"), 2);
            db.delete(n("y"));
            db.setValue(n("z"), 3);

            // Restoring undoes all three changes made since the stream backup: x goes back to 1, y
            // returns and z is gone.
            db.restore(new ByteArrayInputStream(archive.toByteArray()));
            assertEquals(1, db.getIntValue(n("x")));
            assertEquals("old", db.getValue(n("y")));
            assertFalse(db.isPresent(n("z")));

            OutputStream full = new OutputStream() {
                public void write(int b) throws IOException {
                    throw new IOException("disk full");
                }
            };
            // The stream fails on its first byte, and the IOException reaches the caller.
            assertThrows(IOException.class, () -> db.backup(full));
            InputStream broken = new InputStream() {
                public int read() throws IOException {
                    throw new IOException("broken");
                }
            };
            assertThrows(IOException.class, () -> db.restore(broken));
            assertThrows(IOException.class, () -> db.restore(new ByteArrayInputStream(new byte[0]))); // no backup in it
            // None of the three failures changes the DB's content, so x is still 1.
            assertTrue(new File(host.data(), "index").length() > 8, "the files are kept");
            assertEquals(1, db.getIntValue(n("x")));
        }
    }

    @Test
    void defragmentShrinksTheDataFile() throws Exception {
        File data;
        long full;
        try (Host host = new Host(storage)) {
            DB db = host.db();
            for (int i = 0; i < 500; i++) {
                db.setValue(n("d", "v" + i), "value number " + i, (byte) 2);
            }
            db.save();
            data = new File(host.data(), "db");
            full = data.length();
            for (int i = 0; i < 500; i++) {
                // Keeps every 25th value (0, 25, ..., 475), so 20 of 500 remain. The saved data
                // file must then be under a fifth of its full size.
                if (i % 25 != 0) {
                    db.delete(n("d", "v" + i));
                }
            }
            db.save();
            assertTrue(data.length() < full / 5, data.length() + " of " + full);
        }
        try (Host host = new Host(storage)) {
            DB db = host.db();
            // The second host sees the 20 kept nodes, the last of them v475.
            assertEquals(20, db.list(n("d"), DB.TYPE_ALL).length);
            assertEquals("value number 475", db.getValue(n("d", "v475")));
        }
    }
}
