/*
 * Stand-in for the mbs framework, the host of the DB bundle, which is not part
 * of this project: Apache Felix plus the framework's services that the bundle
 * looks up (Timer, ThreadPoolManager, TransactionManager).
 */
package com.zalnoren.mbs.framework;

import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the OSGi framework with the host's packages and services, then the
 * given bundles. Usage: Launcher bundle.jar...
 */
public class Launcher {

    /** The packages that the host exports to the bundles: one copy of each class for all. */
    static final String HOST_PACKAGES = "com.zalnoren.util.io,com.zalnoren.util.hash,"
            + "com.zalnoren.util.propertiesfile,com.zalnoren.util.common,com.zalnoren.util.ref,"
            + "com.zalnoren.util.security,com.zalnoren.util.time,com.zalnoren.util.timer,"
            + "com.zalnoren.util.threadpool,com.zalnoren.mbs.framework.event,"
            + "com.zalnoren.mbs.services.transaction,com.zalnoren.mbs.services.backup,"
            + "com.zalnoren.mbs.services.db;version=2.0.0,org.slf4j;version=2.0.17,"
            + "org.osgi.service.event;version=1.4.1";

    /**
     * Starts the framework with the given configuration, which may override
     * the storage folder (default felix-cache, kept between runs), registers
     * the host's services, then installs and starts the jars in their order.
     * A jar installed before is updated when the file is newer.
     *
     * @return the running framework
     */
    public static Framework start(Map<String, String> config, List<File> jars) throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put(Constants.FRAMEWORK_STORAGE, "felix-cache");
        props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        props.putAll(config);
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
        framework.init();

        BundleContext bc = framework.getBundleContext();
        bc.registerService(Timer.class, new Timer(), null);
        bc.registerService(ThreadPoolManager.class, new ThreadPoolManager(), null);
        bc.registerService(TransactionManager.class, new TransactionManager(), null);

        List<Bundle> bundles = new ArrayList<Bundle>();
        for (File jar : jars) {
            Bundle bundle = bc.installBundle(jar.getAbsoluteFile().toURI().toString());
            if (bundle.getLastModified() < jar.lastModified()) {
                bundle.update();
            }
            bundles.add(bundle);
        }
        framework.start();
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return framework;
    }

    public static void main(String[] args) throws Exception {
        List<File> jars = new ArrayList<File>();
        for (String arg : args) {
            jars.add(new File(arg));
        }
        Framework framework = start(new HashMap<String, String>(), jars);
        framework.waitForStop(0);
        System.exit(0);
    }
}
