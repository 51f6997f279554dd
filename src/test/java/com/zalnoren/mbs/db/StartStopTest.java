/*
 * Checks that the DB bundle is active with both services. Stopping it must unregister DB and
 * DBManager and close the DB instance the test still holds.
 */
package com.zalnoren.mbs.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class StartStopTest extends InHost {

    @Test
    void servicesComeWithTheBundleAndGoWithIt() throws Exception {
        assertEquals("com.zalnoren.mbs.db", host.dbBundle.getSymbolicName());
        assertEquals(Bundle.ACTIVE, host.dbBundle.getState());
        assertNotNull(host.manager());
        db.setValue(n("a"), 1);
        assertFalse(db.isClosed());

        // Stops only the DB bundle; the framework stays up and is stopped later by InHost.
        host.dbBundle.stop();
        assertNull(host.bc.getServiceReference(DB.class));
        assertNull(host.bc.getServiceReference(DBManager.class));
        assertTrue(db.isClosed());
    }
}
