/*
 * Bundle activator that registers itself as the service factory for both the DB and the DBManager
 * service. It hands each requesting bundle either a DBWrapper over one shared DBImpl or a
 * DBManagerImpl. The shared DBImpl and the default DBManagerImpl are created lazily. getDB runs
 * through securityUtil.doPrivileged, which calls back into dispatchPrivileged with a type code;
 * that method also serves custom-DB, defragment and file-delete requests. start must run first
 * because it fills the static context, flags and securityUtil that the other methods read, and
 * after stop no new DB or manager is created.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBPermission;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the DB & DBManager services implementations. Moreover, all
 * operations, requiring special system permissions, are executed here.
 *
 * @see DB
 * @see DBManager
 */
public class DBActivator implements BundleActivator, BundleListener, SystemListener,
        ServiceFactory, PrivilegedDispatcher {

    /**
     * getService compares the registration with sReg to tell DB requests from DBManager requests.
     */
    private ServiceRegistration sReg, manReg;

    private final static Logger LOGGER = LoggerFactory.getLogger(DBActivator.class.getName());

    /* The reference to the TransactionManager service */
    private ServiceReference transManRef;

    /** the existing DBManagers references */
    private List dbManagers;

    /**
     * Set only after a DB was obtained, so the stale-node cleanup in getService is retried until
     * it can run once.
     */
    private boolean cleanupPerformed = false;

    TransactionManager transMan;
    /**
     * Volatile so that the unlocked null checks in getDB0 and bundleChanged see a DBImpl published
     * under the lock.
     */
    volatile DBImpl db;
    DBWrapper dbw;
    boolean isStopped;
    static BundleContext context;
    /**
     * useCallerDir gives each calling bundle its own DBManagerImpl; start forces it off whenever
     * singleDB is set.
     */
    static boolean singleDB = false, useCallerDir;
    static boolean startup = false;
    static long[] time = null;
    static Properties sysprops;
    static boolean default_critical = false;
    static boolean accessCheck = false;

    /**
     * The reference to the default DB manager implementation.
     */
    public static DBManagerImpl DBMan;

    static SecurityUtil securityUtil = null;

    private Tracker tracker;

    /**
     * Type codes passed through securityUtil.doPrivileged and switched on in dispatchPrivileged.
     */
    static final byte DB_ACTIVATOR_GET_DB = 1,
            DB_MANAGER_IMPL_GET_CUSTOM_DB_FILE = 3,
            DB_MANAGER_IMPL_GET_CUSTOM_DB_STRING_FILE = 4,
            DB_MANAGER_IMPL_GET_CUSTOM_DB_STRING = 5,
            DB_IMPL_MODIFY = 6,
            DB_ACTIVATOR_DELETE_FILE = 9;

    /**
     * Called when the DBMan bundle is started.
     */
    public void start(BundleContext bc) throws Exception {
        // Opened first because every DBImpl and DBManagerImpl created later is given this tracker.
        tracker = new Tracker(bc);

        tracker.open();

        String security = bc.getProperty("mbs.security");
        String sm = bc.getProperty("mbs.sm");
        String accessCheckProp = bc.getProperty("mbs.db.customdb.accessCheck");
        // Access checks on custom DBs are on only when mbs.security is set and not "none", the
        // accessCheck property is "true" and mbs.sm is "true"; any other combination leaves them
        // off.
        accessCheck = ((security != null) && !"none".equals(security) && "true".equals(accessCheckProp) && "true".equals(sm));

        securityUtil = new SecurityUtil();

        dbManagers = new ArrayList(4);
        useCallerDir = !PropertyUtils.getBoolean(bc, "mbs.dbmanager.singleDB")
                && PropertyUtils.getBoolean(bc, "mbs.dbmanager.useCallerDir");
        sysprops = PropertyUtils.getProperties(bc);
        startup = PropertyUtils.getBoolean(bc, "mbs.measurements.full") || PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
        // Timing output is produced only when one of the two measurement properties is set.
        if (startup) {
            long now = System.currentTimeMillis();
            time = new long[]{now, 0, now};
            LogRef.timeLog("[DB Activator] [BEGIN - start method] Creating Log instance took");
        }
        isStopped = false;
        context = bc;
        singleDB = PropertyUtils.getBoolean(bc, "mbs.dbmanager.singleDB");
        default_critical = PropertyUtils.getBoolean(bc, "mbs.db.defaultCritical");

        transManRef = bc.getServiceReference(TransactionManager.class.getName());
        transMan = transManRef == null ? null : (TransactionManager) bc.getService(transManRef);
        // DBImpl and DBManagerImpl are pointed at this activator before the services are
        // registered and requests can arrive.
        DBImpl.activator = this;
        DBManagerImpl.activator = this;
        // As a ServiceFactory, the same object is registered for both interfaces, and its
        // getService decides what each bundle receives.
        sReg = bc.registerService(DB.class.getName(), this, null);
        if (startup) LogRef.timeLog("[DB Activator] Registering DB took");
        manReg = bc.registerService(DBManager.class.getName(), this, null);
        if (startup) {
            LogRef.getLog(bc);
            LogRef.timeLog("[DB Activator] Registering DBManager took");
            LogRef.log.measure("[DB Activator] [END - start method] DBActivator.start() method executed for: " + (time[0] - time[2]));
        }

        bc.addBundleListener(this);
        if (DBMan == null) {
            // A null registration differs from sReg, so getService takes the DBManager path,
            // creating the default manager and running the stale-node cleanup.
            DBMan = (DBManagerImpl) getService(bc.getBundle(), null);
        }
    }


    /**
     * Called when the DBMan bundle is stopped. Stops all data stores.
     */
    public void stop(BundleContext bc) throws Exception {
        sReg.unregister();
        manReg.unregister();
        DBImpl db;
        DBManagerImpl dbMan;
        // The flag is set and the references taken under the lock that getDB0 and getService also
        // use, so nothing new is created afterwards; closing happens outside the lock.
        synchronized (this) {
            isStopped = true;
            db = this.db;
            dbMan = DBMan;
            this.db = null;
        }
        if (db != null) {
            bc.removeBundleListener(this);
            db.close();
        }
        if (dbMan != null) {
            dbMan.close();
        }
        // These are the per-caller managers collected by findService when useCallerDir is set.
        for (int i = 0; i < dbManagers.size(); i++) {
            dbMan = (DBManagerImpl) dbManagers.get(i);
            if (dbMan != null) {
                dbMan.close();
            }
            dbMan = null;
        }
        if (tracker != null) {
            tracker.close();
        }
        LogRef.free();
        dbManagers = null;
        // The default manager is saved before its final close, and the static field is cleared so
        // the next start creates a new one.
        if (DBMan != null) {
            DBMan.save();
            DBMan.close();
            DBMan = null;
        }
    }

    /**
     * Deletes the data of uninstalled bundles from the data store.
     */
    public void bundleChanged(BundleEvent bEv) {
        if (bEv.getType() == BundleEvent.UNINSTALLED) {
            try {
                // An uninstalled bundle's data is removed by deleting the node named by its
                // numeric id; bundle 42 deletes node "42".
                String[] name = {Long.toString(bEv.getBundle().getBundleId())};
                // Read into a local because stop may null the field at the same time.
                DBImpl db = this.db;
                if (db != null) {
                    db.delete(null, name);
                }
            } catch (IOException e) {
                LOGGER.error(String.format("Error processing bundle event %s", bEv),
                        e);
            }
        }
    }

    DBImpl getDB0(boolean critical, boolean useLog) {
        // Double-checked creation: a quick check without the lock, then a recheck together with
        // isStopped under the lock, so only one DBImpl is made and none after stop.
        if (db == null) {
            try {
                if (!isStopped) {
                    DBImpl.initLog(context);
                }
                synchronized (this) {
                    if (!isStopped && db == null)
                        dbw = new DBWrapper(db = new DBImpl(context, null, null, critical, useLog, tracker), false);
                }
            } catch (IOException ioe) {
                // An IO failure is logged and the method returns null.
                Log log = LogRef.getLog(context);
                if (log != null) log.error("IO Error", ioe);
            }
        }
        return db;
    }


    DBImpl getDB(boolean critical, boolean useLog) {
        try {
            // Runs getDB0 through dispatchPrivileged with DB_ACTIVATOR_GET_DB; the flags are boxed
            // because the dispatcher takes Objects.
            return (DBImpl) securityUtil.doPrivileged(
                    this, DB_ACTIVATOR_GET_DB,
                    critical ? Boolean.TRUE : Boolean.FALSE, useLog ? Boolean.TRUE : Boolean.FALSE);
        } catch (Exception pae) {
            // Any failure is logged and the method returns null.
            Log log = LogRef.getLog(context);
            if (log != null) {
                log.error("IO Error" + pae.toString(), pae);
            }
        }
        return null;
    }


    public Object getService(Bundle bundle, ServiceRegistration reg) {

        // One-time cleanup deletes every node whose name parses as a long and for which no
        // installed bundle has that id; nodes with non-numeric names are skipped.
        if (!cleanupPerformed) {
            DBImpl db = getDB(default_critical, true);
            if (db != null) {
                Iterator it = db.getNodes().iterator();
                long bundleId;
                String current;

                while (it.hasNext()) {
                    current = it.next().toString();

                    bundleId = 0;
                    try {
                        bundleId = Long.parseLong(current);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    if (context.getBundle(bundleId) == null) {
                        try {
                            db.delete(null, new String[] {current});
                        } catch (IOException exc) {
                            LOGGER.error(String.format("Error deleting db node %s from %s",
                                            current, db.root),
                                    exc);
                        }
                    }
                }

                cleanupPerformed = true;
            }
        }

        //DBManager service
        if (reg != sReg && sReg != null) {
            // DBManager requests, including the null registration used by start, are serialized on
            // this object and fail with IllegalStateException after stop.
            synchronized (this) {
                if (isStopped) {
                    throw new IllegalStateException();
                }
                //default dbManager
                if (DBMan == null) {
                    // The new manager is kept only if initialization succeeds and the activator is
                    // still running with no default set; on any Throwable DBMan stays null and the
                    // error is logged.
                    DBManagerImpl tmp = new DBManagerImpl(context, this, tracker);
                    try {
                        tmp.init();
                        if (!isStopped && DBMan == null) {
                            DBMan = tmp;
                        }
                    } catch (Throwable t) {
                        DBMan = null;
                        Log log = LogRef.getLog(context);
                        if (log != null) {
                            log.error("IO Error", t);
                        }
                    }
                }
                // With useCallerDir each bundle gets its own manager; otherwise every bundle
                // shares the default.
                if (useCallerDir) {
                    return findService(bundle);
                }
                return DBMan;
            }
        }
        DBImpl db = getDB(default_critical, true);
        // Each DB request gets a new DBWrapper bound to the requesting bundle's id over the shared
        // DBImpl.
        return db == null ? null : new DBWrapper(db, bundle.getBundleId(), false);

    }

    /**
     * Find the started DBManager for the bundle who makes the request.
     * If none of the DBManagers is started gets a new one, for the bundle.
     */
    private DBManagerImpl findService(Bundle bundle) {
        // The candidate is built before the lookup. It is returned only if no stored manager has
        // the same caller bundle (compared by identity), and then it is remembered; once stop has
        // cleared dbManagers it is returned without being kept.
        DBManagerImpl current = new DBManagerImpl(context, this, bundle, tracker);
        if (dbManagers != null) {
            for (int i = 0; i < dbManagers.size(); i++) {
                if (((DBManagerImpl) dbManagers.get(i)).caller == bundle) {
                    return (DBManagerImpl) dbManagers.get(i);
                }
            }
            dbManagers.add(current);
        }
        return current;
    }

    /**
     * Nothing is released per bundle when a service is returned.
     */
    public void ungetService(Bundle bundle,
                             ServiceRegistration reg, Object service) {
    }

    public boolean timeoutOccured() {
        return false;
    }

    private final DBManagerImpl getDbMan(Object param)
            throws IOException {
        // A non-null parameter is used as given; null selects the default manager, read under the
        // lock, and throws IOException once stopped.
        DBManagerImpl dbMan = (DBManagerImpl) param;
        if (dbMan == null) {
            synchronized (this) {
                if (isStopped)
                    throw new IOException("DB Closed.");
                dbMan = DBMan;
            }
        }
        return dbMan;
    }


    public Object dispatchPrivileged(int type, Object arg1, Object arg2,
                                     Object arg3, Object arg4)
            throws Exception {
        // Argument positions differ per code: STRING_FILE takes the name from arg2 and the file
        // from arg1, and STRING takes the manager from arg3, where null means the default. Unknown
        // codes return null.
        switch (type) {
            case DB_ACTIVATOR_GET_DB:
                return getDB0((Boolean) arg1, (Boolean) arg2);
            case DB_MANAGER_IMPL_GET_CUSTOM_DB_FILE:
                return getDbMan(null).getCustomDB0(
                        (File) arg1, ((Boolean) arg2).booleanValue());
            case DB_MANAGER_IMPL_GET_CUSTOM_DB_STRING_FILE:
                return getDbMan(null).getCustomDB0(
                        (String) arg2, (File) arg1, ((Boolean) arg3).booleanValue());
            case DB_MANAGER_IMPL_GET_CUSTOM_DB_STRING:
                return getDbMan(arg3).getCustomDB0(
                        (String) arg1, ((Boolean) arg2).booleanValue());
            case DB_IMPL_MODIFY:
                ((DBImpl) arg1).defragment0();
                return null;
            case DB_ACTIVATOR_DELETE_FILE:
                // The delete result is boxed because the dispatcher returns an Object.
                return DBManagerImpl.deleteFile0((File) arg1) ? Boolean.TRUE : Boolean.FALSE;
        }
        return null;
    }

    public static void checkPermission(String alias, String actions)
            throws SecurityException {
        // The permission is checked only when a security manager is installed; without one every
        // call passes.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new DBPermission(alias, actions));
        }
    }

}
