package com.zalnoren.mbs.db;

import com.zalnoren.mbs.services.db.DB;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that run each against a host of their own, started on a fresh
 * storage folder.
 */
abstract class InHost {

    @TempDir
    File storage;

    Host host;
    DB db;

    /**
     * Each test gets a new host on its own empty storage folder.
     */
    @BeforeEach
    void start() throws Exception {
        host = new Host(storage);
        db = host.db();
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
    }

    /**
     * Returns the varargs array itself; n("a", "b") names node b under node a.
     */
    static String[] n(String... names) {
        return names;
    }
}
