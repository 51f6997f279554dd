/*
 * Exercises tree operations through the inherited db field: listing children by kind, presence
 * checks, moving and deleting subtrees, and walking DBNode handles by parent, first child, next
 * sibling and name lookup. Each test writes its own paths with setValue first, so every assertion
 * depends on exactly that set of paths. Lists that should hold more than one name pass through
 * sorted, so the checks do not depend on the order list returns.
 */
package com.zalnoren.mbs.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TreeTest extends InHost {

    /**
     * Sorts the given array in place and returns that same array, so the expected names must be
     * written in natural order.
     */
    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    void listMoveAndDelete() throws Exception {
        // After these four writes, a holds b, which has the leaves c and d, and the leaf e; g
        // holds the leaf h. That is why listing a gives only b for TYPE_NODE and only e for
        // TYPE_LEAF.
        db.setValue(n("a", "b", "c"), 1);
        db.setValue(n("a", "b", "d"), "x", (byte) 2);
        db.setValue(n("a", "e"), 2);
        db.setValue(n("g", "h"), 3);

        assertArrayEquals(n("b"), db.list(n("a"), DB.TYPE_NODE));
        assertArrayEquals(n("e"), db.list(n("a"), DB.TYPE_LEAF));
        assertArrayEquals(n("b", "e"), sorted(db.list(n("a"), DB.TYPE_ALL)));
        assertArrayEquals(n("a", "g"), sorted(db.list(new String[0], DB.TYPE_ALL)));
        assertEquals(0, db.list(n("x"), DB.TYPE_ALL).length);
        assertTrue(db.isPresent(n("a", "b", "c")));
        assertFalse(db.isPresent(n("a", "c")));

        // After moving a/b under g, g holds b and h, and c is reached as g/b/c with its value 1
        // unchanged.
        db.move(n("a", "b"), n("g"));
        assertFalse(db.isPresent(n("a", "b")));
        assertEquals(1, db.getIntValue(n("g", "b", "c")));
        assertArrayEquals(n("b", "h"), sorted(db.list(n("g"), DB.TYPE_ALL)));

        // An empty target path moves g/b to the top level, beside a and g.
        db.move(n("g", "b"), new String[0]);
        assertFalse(db.isPresent(n("g", "b")));
        assertEquals(1, db.getIntValue(n("b", "c")));
        assertEquals("x", db.getValue(n("b", "d")));

        // Deleting a also removes its leaf e, so only b and g stay at the top level.
        db.delete(n("a"));
        assertFalse(db.isPresent(n("a")));
        assertFalse(db.isPresent(n("a", "e")));
        assertArrayEquals(n("b", "g"), sorted(db.list(new String[0], DB.TYPE_ALL)));

        // Moving a path that was never written is expected to throw IOException.
        assertThrows(IOException.class, () -> db.move(n("nothing"), n("g")));
    }

    @Test
    void nodesWalkTheTree() throws Exception {
        db.setValue(n("p", "c1"), 1);
        db.setValue(n("p", "c2"), 2L);

        DBNode p = db.getNode(n("p"));
        // The assertions expect the children in the order they were written, with next() giving
        // null after the last one.
        DBNode c1 = p.firstChild();
        assertEquals("c1", c1.getName());
        DBNode c2 = c1.next();
        assertEquals("c2", c2.getName());
        assertNull(c2.next());
        assertNotEquals(c1, c2);
        assertEquals("p", c2.parent().getName());
        assertEquals(2L, p.find("c2").getLongValue());
        assertNull(p.find("c3"));

        c1.setValue(5);
        assertEquals(5, db.getIntValue(n("p", "c1")));

        // getNode on a path that was never written returns a handle that reports not valid until a
        // value is set through it.
        DBNode fresh = db.getNode(n("p", "q", "r"));
        assertFalse(fresh.isValid());
        fresh.setValue(2.5);
        assertTrue(fresh.isValid());
        assertEquals(2.5, db.getDoubleValue(n("p", "q", "r")));

        // After delete, the same handle c1 is expected to report not valid.
        c1.delete();
        assertFalse(db.isPresent(n("p", "c1")));
        assertFalse(c1.isValid());

        db.setValue(n("k", "k1"), 1);
        db.setValue(n("k", "k2"), 2);
        db.setValue(n("k", "k3"), 3);
        // deleteAllBefore on k3 is expected to remove the earlier siblings k1 and k2, leaving only
        // k3 under k.
        db.getNode(n("k", "k3")).deleteAllBefore();
        assertArrayEquals(n("k3"), db.list(n("k"), DB.TYPE_ALL));
    }
}
