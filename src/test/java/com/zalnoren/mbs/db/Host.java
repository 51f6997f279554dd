/*
 * Starts a framework through Launcher on a given storage folder with Event Admin and the built DB
 * bundle. It gives tests the DB and DBManager services, the DB bundle and its data folder; close()
 * stops the framework and waits for it.
 */
package com.zalnoren.mbs.db;

import com.zalnoren.mbs.framework.Launcher;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The host started through the launcher, with Event Admin and the built DB
 * bundle, on the given storage folder.
 */
class Host implements AutoCloseable {

    static final File EVENT_ADMIN = new File("target/bundles/org.apache.felix.eventadmin-1.6.4.jar");

    final Framework framework;
    final BundleContext bc;
    final Bundle dbBundle;

    Host(File storage, String... props) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", storage.getPath());
        // Extra properties come in key, value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < props.length; i += 2) {
            config.put(props[i], props[i + 1]);
        }
        framework = Launcher.start(config, List.of(EVENT_ADMIN, dbJar()));
        bc = framework.getBundleContext();
        // Takes the third bundle the framework reports as the DB bundle; StartStopTest checks its
        // symbolic name.
        dbBundle = bc.getBundles()[2];
    }

    static File dbJar() {
        // The first jar in target named like the DB bundle is used; if there is none, jars[0]
        // throws.
        File[] jars = new File("target").listFiles((dir, name) -> name.startsWith("com.zalnoren.mbs.db-") && name.endsWith(".jar"));
        return jars[0];
    }

    DB db() {
        return bc.getService(bc.getServiceReference(DB.class));
    }

    DBManager manager() {
        return bc.getService(bc.getServiceReference(DBManager.class));
    }

    /** The data folder of the DB bundle, where the main DB keeps its files. */
    File data() {
        return dbBundle.getDataFile("");
    }

    public void close() throws Exception {
        framework.stop();
        // Waits up to 30 seconds for the stop to finish.
        framework.waitForStop(30000);
    }
}
