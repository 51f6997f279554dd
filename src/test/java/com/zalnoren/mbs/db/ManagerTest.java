/*
 * Exercises DBManager in a running host. It covers custom DBs by alias and by folder, use counts
 * and closing on release, and the deletion rules. It also covers the "<main>" view of the main DB,
 * the load-error event on damaged files, and removal of a bundle's values on uninstall.
 */
package com.zalnoren.mbs.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

class ManagerTest extends InHost {

    @TempDir
    File folders;

    DBManager manager;

    @BeforeEach
    void getManager() {
        manager = host.manager();
    }

    static List<String> list(String[] names) {
        return Arrays.asList(names);
    }

    @Test
    void customDatabasesByAliasAndFolder() throws Exception {
        DB one = manager.getCustomDB("one");
        one.setValue(n("x"), 1);
        // The same alias gives the same instance, and this second get counts as a second use of
        // "one".
        assertSame(one, manager.getCustomDB("one"));
        File twoRoot = new File(folders, "two");
        DB two = manager.getCustomDB("two", twoRoot);
        two.setValue(n("y"), 2);
        File plainRoot = new File(folders, "plain");
        DB plain = manager.getCustomDB(plainRoot);
        plain.setValue(n("z"), 3);
        assertTrue(new File(twoRoot, "index").isFile());
        assertTrue(new File(plainRoot, "index").isFile());

        host.db().setValue(n("m"), 4);
        // Through "<main>" the main DB is seen whole, with each bundle's values under its bundle
        // id. Values written through the framework's own context appear under "0".
        DB main = manager.getCustomDB("<main>");
        assertEquals(4, main.getIntValue(n("0", "m")));

        assertTrue(list(manager.listActiveCustomDBAliases()).containsAll(List.of("one", "two")));
        assertTrue(list(manager.listCustomDBAliases()).containsAll(List.of("one", "two")));
        // An alias already bound to one folder cannot be opened on another.
        assertThrows(IOException.class, () -> manager.getCustomDB("two", new File(folders, "other")));

        // "one" was got twice, so the first release leaves it active and the second, by alias,
        // closes it.
        manager.ungetCustomDB(one);
        assertTrue(list(manager.listActiveCustomDBAliases()).contains("one"));
        manager.ungetCustomDB("one");
        assertFalse(list(manager.listActiveCustomDBAliases()).contains("one"));
        assertTrue(one.isClosed());
        // Releasing the main DB view does not close it.
        manager.ungetCustomDB(main);
        assertFalse(main.isClosed());

        // Deletion fails while a DB is still in use, and for the main DB by alias or by instance.
        assertFalse(manager.deleteCustomDB("two"));
        assertFalse(manager.deleteCustomDB("<main>"));
        assertFalse(manager.deleteCustomDB(main));
        manager.ungetCustomDB(two);
        assertTrue(manager.deleteCustomDB("two"));
        assertFalse(twoRoot.exists());
        assertFalse(list(manager.listCustomDBAliases()).contains("two"));

        // Getting "one" again reopens it from its files with the earlier value.
        assertEquals(1, manager.getCustomDB("one").getIntValue(n("x")));
    }

    @Test
    void damagedFilesGiveOneLoadErrorEvent() throws Exception {
        DB broken = manager.getCustomDB("broken");
        broken.setValue(n("x"), 1);
        manager.ungetCustomDB(broken);
        // Overwrites the released DB's index with three bytes so that its next load fails.
        Files.write(new File(host.data(), "broken/index").toPath(), new byte[] {1, 2, 3});

        List<Event> events = new CopyOnWriteArrayList<Event>();
        EventHandler handler = events::add;
        host.bc.registerService(EventHandler.class, handler,
                new java.util.Hashtable<String, Object>(Map.of(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/db/loadError")));

        assertTrue(manager.getCustomDB("broken").hasLoadError());
        // The event is delivered asynchronously, so the test waits before counting it.
        Thread.sleep(500);
        assertEquals(1, events.size());
        assertEquals("a_broken", events.get(0).getProperty("db.alias"));
        assertFalse(manager.getCustomDB("fine").hasLoadError());
    }

    @Test
    void uninstalledBundleLosesItsValues() throws Exception {
        // Builds a bundle jar holding only a manifest, which is enough for the framework to
        // install and start it.
        File jar = new File(folders, "client.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "client");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        Bundle client = host.bc.installBundle(jar.toURI().toString());
        client.start();
        BundleContext cc = client.getBundleContext();
        cc.getService(cc.getServiceReference(DB.class)).setValue(n("x"), 1);

        String id = Long.toString(client.getBundleId());
        DB main = manager.getCustomDB("<main>");
        assertEquals(1, main.getIntValue(n(id, "x")));
        // Uninstalling the client makes the DB bundle remove the subtree under the client's id.
        client.uninstall();
        for (int i = 0; i < 50 && main.isPresent(n(id)); i++) { // bundle events come asynchronously
            Thread.sleep(100);
        }
        assertFalse(main.isPresent(n(id)));
    }
}
