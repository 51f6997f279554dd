/*
 * Checks that custom DB access follows DBPermission once a security manager is on. A policy limits
 * only the test's own protection domain, and each call is expected to pass or throw
 * SecurityException depending on whether its alias and action are covered.
 */
package com.zalnoren.mbs.db;

import static com.zalnoren.mbs.db.InHost.n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBPermission;

import java.io.File;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs a security manager, so the test class runs in a JVM of its own
 * (the build forks one per test class).
 */
@SuppressWarnings("removal")
class AccessCheckTest {

    @TempDir
    File storage;

    @Test
    void aliasWithoutPermissionIsRefused() throws Exception {
        try (Host host = new Host(storage, "mbs.security", "osgi", "mbs.sm", "true",
                "mbs.db.customdb.accessCheck", "true")) {
            DBManager manager = host.manager();
            // the test's own code, the client, may write to and delete "open.*" and only create "read.*"; the host has all
            final Permission granted = new DBPermission("open.*", "write, create, delete");
            final Permission readOnly = new DBPermission("read.*", "create");
            final ProtectionDomain client = getClass().getProtectionDomain();
            // Other domains and other permission types always pass, so the host bundles and the
            // test's non-DB work are not restricted.
            Policy.setPolicy(new Policy() {
                public boolean implies(ProtectionDomain domain, Permission p) {
                    return domain != client || !(p instanceof DBPermission) || granted.implies(p) || readOnly.implies(p);
                }
            });
            // The policy is set while no security manager is yet checking calls. The finally block
            // resets it to null so the host closes unchecked.
            System.setSecurityManager(new SecurityManager());
            try {
                assertThrows(SecurityException.class, () -> manager.getCustomDB("secret"));
                // "open" alone is refused because "open.*" only covers names starting with
                // "open.", and "open" does not start with that prefix.
                assertThrows(SecurityException.class, () -> manager.getCustomDB("open"));
                DB open = manager.getCustomDB("open.one");
                open.setValue(n("x"), 1);
                assertEquals(1, open.getIntValue(n("x")));
                // Refused because BACKUP is not among WRITE, CREATE and DELETE.
                assertThrows(SecurityException.class, () -> open.backup());
                DB read = manager.getCustomDB("read.one");
                // "read.*" holds only CREATE, so delete and move are both refused.
                assertThrows(SecurityException.class, () -> read.delete(n("x")));
                assertThrows(SecurityException.class, () -> read.move(n("x"), n("y")));
                manager.ungetCustomDB(open);
                assertTrue(manager.deleteCustomDB(open));
            } finally {
                System.setSecurityManager(null);
            }
        }
    }
}
