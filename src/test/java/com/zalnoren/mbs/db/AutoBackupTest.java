/*
 * Starts a host with a 300 ms auto-backup period. It checks that the main DB and a custom DB both
 * report that period and both get backup files without any call to backup().
 */
package com.zalnoren.mbs.db;

import static com.zalnoren.mbs.db.InHost.n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoBackupTest {

    @TempDir
    File storage;

    /**
     * Polls the backup folder up to 50 times, 100 ms apart (about five seconds), until it holds
     * exactly two files; list() gives null while the folder does not exist yet.
     */
    static boolean backedUp(File root) throws InterruptedException {
        File backup = new File(root, "backup");
        for (int i = 0; i < 50; i++) {
            String[] files = backup.list();
            if (files != null && files.length == 2) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void backupsComeWithThePeriodFromTheFirstStart() throws Exception {
        try (Host host = new Host(storage, "mbs.db.autoBackupPeriod", "300")) {
            DB main = host.db();
            main.setValue(n("x"), 1);
            DB custom = host.manager().getCustomDB("auto");
            custom.setValue(n("y"), 2);

            assertEquals(300, main.getAutoBackup());
            assertEquals(300, custom.getAutoBackup());
            assertTrue(backedUp(host.data()));
            // The custom DB "auto" keeps its files in a folder of that name inside the data
            // folder.
            assertTrue(backedUp(new File(host.data(), "auto")));
        }
    }
}
