package com.zalnoren.mbs.db;

import static com.zalnoren.mbs.db.InHost.n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionTest {

    @TempDir
    File storage;

    @Test
    void commitKeepsAndRollbackUndoes() throws Exception {
        try (Host host = new Host(storage)) {
            DB db = host.db();
            TransactionManager tm = host.bc.getService(host.bc.getServiceReference(TransactionManager.class));
            db.setValue(n("x"), 1);
            db.setValue(n("gone"), 1);

            TransactionContext t = tm.begin();
            db.setValue(n("x"), 2);
            db.setValue(n("y"), "new", (byte) 2);
            db.delete(n("gone"));
            t.commit();
            assertEquals(2, db.getIntValue(n("x")));
            assertEquals("new", db.getValue(n("y")));
            assertFalse(db.isPresent(n("gone")));

            t = tm.begin();
            db.setValue(n("x"), 3);
            db.setValue(n("z"), 3);
            db.delete(n("y"));
            t.rollback();
            assertEquals(2, db.getIntValue(n("x")));
            assertEquals("new", db.getValue(n("y")));
            assertFalse(db.isPresent(n("z")));
        }
        try (Host host = new Host(storage)) {
            DB db = host.db();
            assertEquals(2, db.getIntValue(n("x")));
            assertEquals("new", db.getValue(n("y")));
            assertFalse(db.isPresent(n("gone")));
            assertFalse(db.isPresent(n("z")));
        }
    }
}
