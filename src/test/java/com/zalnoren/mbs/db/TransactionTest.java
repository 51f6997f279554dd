/*
 * Uses the TransactionManager service around DB writes to check that commit keeps and rollback
 * undoes sets, creations and deletions across a restart. It also checks that changing a parent's
 * value in a transaction keeps its children reachable, and that a transaction left open when the
 * host stops is dropped on the next start without damage.
 */
package com.zalnoren.mbs.db;

import static com.zalnoren.mbs.db.InHost.n;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
            // Rollback restores x to 2, brings back the deleted y and removes the new z.
            t.rollback();
            assertEquals(2, db.getIntValue(n("x")));
            assertEquals("new", db.getValue(n("y")));
            assertFalse(db.isPresent(n("z")));
        }
        // A new host on the same folder sees only the committed state.
        try (Host host = new Host(storage)) {
            DB db = host.db();
            assertEquals(2, db.getIntValue(n("x")));
            assertEquals("new", db.getValue(n("y")));
            assertFalse(db.isPresent(n("gone")));
            assertFalse(db.isPresent(n("z")));
        }
    }

    @Test
    void overwrittenParentKeepsItsChildrenReachable() throws Exception {
        try (Host host = new Host(storage)) {
            DB db = host.db();
            TransactionManager tm = host.bc.getService(host.bc.getServiceReference(TransactionManager.class));
            db.setValue(n("p", "c"), 1);
            TransactionContext t = tm.begin();
            // Only the value of p changes; its child c must stay linked to it after rollback, so
            // deleting c leaves p with no subnodes.
            db.setValue(n("p"), 5);
            t.rollback();
            db.delete(n("p", "c"));
            assertArrayEquals(new String[0], db.list(n("p"), DB.TYPE_ALL));

            db.setValue(n("q", "c"), 1);
            t = tm.begin();
            // Same check, with commit instead of rollback.
            db.setValue(n("q"), 5);
            t.commit();
            db.delete(n("q", "c"));
            assertArrayEquals(new String[0], db.list(n("q"), DB.TYPE_ALL));
        }
    }

    @Test
    void unfinishedTransactionIsDroppedOnStart() throws Exception { // as after a crash: no commit, no rollback
        try (Host host = new Host(storage)) {
            DB db = host.db();
            TransactionManager tm = host.bc.getService(host.bc.getServiceReference(TransactionManager.class));
            db.setValue(n("kept"), 1);
            // This transaction is neither committed nor rolled back before the host stops.
            tm.begin();
            db.setValue(n("lost"), 2);
            db.setValue(n("lost2"), "l2", (byte) 2);
        }
        try (Host host = new Host(storage)) {
            DB db = host.db();
            assertFalse(db.isPresent(n("lost")));
            // Writes made after the dropped transaction, including six values of type code 2, must
            // be stored normally.
            db.setValue(n("after"), 3);
            for (int i = 0; i < 6; i++) {
                db.setValue(n("e" + i), "v" + i, (byte) 2);
            }
        }
        try (Host host = new Host(storage)) {
            DB db = host.db();
            // The third start reads all of them without a load error.
            assertFalse(db.hasLoadError());
            assertEquals(1, db.getIntValue(n("kept")));
            assertEquals(3, db.getIntValue(n("after")));
            for (int i = 0; i < 6; i++) {
                assertEquals("v" + i, db.getValue(n("e" + i)));
            }
        }
    }
}
