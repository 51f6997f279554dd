/*
 * Activates the database bundle in an OSGi framework. start reads framework properties, looks up
 * the transaction and resource manager services, and registers this object as a service factory
 * under both the DB and DBManager names. getService tells the two registrations apart: a request
 * through the DB registration gets a per-bundle DBWrapper over one lazily created DBImpl, and any
 * other request gets the shared DBManagerImpl or, when useCallerDir is on, a manager for the
 * calling bundle. Privileged work goes through securityUtil.doPrivileged, which calls back into
 * dispatchPrivileged with one of the byte codes declared here. stop unregisters both services and
 * closes the database and the managers, and a bundle listener deletes the node of each uninstalled
 * bundle.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBManagerRef;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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
import org.osgi.util.tracker.ServiceTracker;

public class DBActivator implements BundleActivator, BundleListener,
		SystemListener, ServiceFactory, PrivilegedDispatcher {
	private ServiceRegistration sReg;
	private ServiceRegistration manReg;
	private ServiceReference transManRef;
	private List dbManagers;
	private boolean cleanupPerformed = false;
	TransactionManager transMan;
	/**
	 * Read outside the lock in getDB0 and bundleChanged, but written only inside
	 * synchronized(this) blocks in getDB0 and stop.
	 */
	volatile DBImpl db;
	DBWrapper dbw;
	static BundleContext context;
	boolean isStopped;
	static boolean singleDB = false;
	static boolean useCallerDir;
	static boolean startup = false;
	/**
	 * Filled only when startup measurement is on; the closing measure in start reports time[0]
	 * minus time[2], so the first and third entries start out equal.
	 */
	static long[] time = null;
	ServiceTracker timerTracker;
	static Properties sysprops;
	static boolean default_critical = false;
	static ResourceManager resman;
	public static DBManagerImpl DBMan;
	private static Field dbManagerRef;
    /**
     * Writes ref into the static field dbManager of DBManagerRef by reflection, caching the Field
     * after the first lookup; start passes the shared manager and stop passes null. Any failure is
     * only printed.
     */
    private final static void setupRef(DBManagerImpl ref) {
        try {
	        if (null == dbManagerRef) {
	            dbManagerRef = DBManagerRef.class.getDeclaredField("dbManager");
	            dbManagerRef.setAccessible(true);
	        }
	        if (null != dbManagerRef) {
	            dbManagerRef.set(null, ref);
	        }
        } catch (Throwable t) {
            t.printStackTrace();
        }
	}
	static SecurityUtil securityUtil = null;

	/**
	 * Operation codes passed to securityUtil.doPrivileged and switched on in dispatchPrivileged,
	 * so each value must stay distinct.
	 */
	static final byte DBActivator_getDB = 1, DBManagerImpl_getCustomDB_File = 3,
			DBManagerImpl_getCustomDB_String_File = 4, DBManagerImpl_getCustomDB_String = 5,
			DBImpl_modify = 6, DBImpl_getThreadPoolManager = 7, DBActivator_getTimer = 8,
			DBActivator_deleteFile = 9;

	public void start(BundleContext context) throws Exception {
		securityUtil = new SecurityUtil();
		dbManagers = new ArrayList(4);
		// useCallerDir is forced off whenever singleDB is set.
		useCallerDir = !PropertyUtils.getBoolean(context, "mbs.dbmanager.singleDB")
				&& PropertyUtils.getBoolean(context, "mbs.dbmanager.useCallerDir");
		sysprops = PropertyUtils.getProperties(context);
		// Measurement is on if either the full or the bundles property is true.
		startup = PropertyUtils.getBoolean(context,
				"mbs.measurements.full")
				|| PropertyUtils.getBoolean(context,
						"mbs.measurements.bundles");
		if (startup) {
			long tx = System.currentTimeMillis();
			time = new long[] { tx, 0, tx };
			LogRef
					.timeLog("[DB Activator] [BEGIN - start method] Creating Log instance took");
		}
		this.isStopped = false;
		this.context = context;
		this.singleDB = PropertyUtils.getBoolean(context, "mbs.dbmanager.singleDB");
		default_critical = PropertyUtils.getBoolean(context,
				("mbs.db.defaultCritical"));
		transManRef = context.getServiceReference(TransactionManager.class
				.getName());
		transMan = transManRef == null ? null
				: (TransactionManager) context.getService(transManRef);
		ServiceReference resManRef = context
				.getServiceReference(ResourceManager.class.getName());
		resman = resManRef == null ? null : (ResourceManager) context
				.getService(resManRef);
		// The back-links are set before the services are registered, so they are in place when the
		// first getService call arrives.
		DBImpl.activator = this;
		DBManagerImpl.activator = this;
		// Because this object is a ServiceFactory, the framework calls getService for each
		// requesting bundle; the stored sReg is how getService tells DB requests from DBManager
		// ones.
		sReg = context
				.registerService(DB.class.getName(), this, null);
		if (startup)
			LogRef
					.timeLog("[DB Activator] Registering DB took");
		manReg = context.registerService(
				DBManager.class.getName(), this, null);
		if (startup) {
			LogRef.getLog(context);
			LogRef
					.timeLog("[DB Activator] Registering DBManager took");
			LogRef.log
					.measure("[DB Activator] [END - start method] DBActivator.start() method executed for: "
							+ (time[0] - time[2]));
		}
		context.addBundleListener(this);
		Class cls = DBManagerRef.class;
		// Calling getService with a null registration takes the DBManager branch, since null
		// differs from sReg, and also runs the one-time node cleanup.
		if((cls != null) && (DBMan == null)){
			DBMan = (DBManagerImpl) getService(context.getBundle(), null);
		}
		setupRef(DBMan);
	}

	/**
	 * The tracker is opened outside the lock; if another thread stored one first, this one is
	 * closed, so timerTracker ends up holding a single tracker.
	 */
	ServiceTracker getTimerTracker() {
		if (timerTracker == null) {
			boolean close = false;
			ServiceTracker tTr = new ServiceTracker(context,
					"com.zalnoren.util.timer.Timer", null);
			tTr.open();
			synchronized (this) {
				// The assignment inside the condition records whether another thread won the race.
				if (close = timerTracker != null)
					;
				else
					timerTracker = tTr;
			}
			if (close)
				tTr.close();
		}
		return timerTracker;
	}

	public void stop(BundleContext context) throws Exception {
		if (timerTracker != null)
			timerTracker.close();
		// The reference field is cleared and both services are unregistered before anything is
		// closed.
		setupRef(null);
		sReg.unregister();
		manReg.unregister();
		DBImpl db0;
		DBManagerImpl db_man;
		// Setting isStopped under the same lock that getDB0, getService and getDbMan check stops
		// them from creating new instances afterwards.
		synchronized (this) {
			isStopped = true;
			db0 = db;
			db_man = DBMan;
			db = null;
		}
		if (db0 != null) {
			context.removeBundleListener(this);
			db0.close();
		}
		if (db_man != null) {
			db_man.close();
		}
		// Closes the per-caller managers created by findService.
		for (int i = 0; i < dbManagers.size(); i++) {
			db_man = ((DBManagerImpl) dbManagers.get(i));
			if (db_man != null)
				db_man.close();
			db_man = null;
		}
		LogRef.free();
		dbManagers = null;		
		if (DBMan != null) {
			DBMan.save();
			DBMan.close();
			DBMan = null;
		}
	}

	/**
	 * On uninstall, deletes the node named after the bundle id, so bundle 42 loses node "42";
	 * nothing happens if the database was never opened, and IO errors are ignored.
	 */
	public void bundleChanged(BundleEvent bEv) {
		if (bEv.getType() == BundleEvent.UNINSTALLED)
			try {
				String[] args = new String[] { Long.toString(bEv.getBundle()
						.getBundleId()) };
				DBImpl db0 = this.db;
				if (db0 != null)
					db0.delete(null, args);
			} catch (IOException e) {
			}
	}

	/**
	 * Double-checked creation: the log is initialised outside the lock, then the database is
	 * created only if no other thread made it first and stop has not run. An IOException is logged
	 * and the current db, possibly null, is returned.
	 */
	DBImpl getDB0(boolean critical, boolean log) {
		if (db == null)
			try {
				if (!isStopped && db == null)
					DBImpl.initLog(context);
				synchronized (this) {
					if (!isStopped && db == null){
							dbw = new DBWrapper(db = new DBImpl(context, null,
									null, critical, log));
					}
				}
			} catch (IOException ioe) {
				Log log0 = LogRef.getLog(context);
				if (log0 != null)
					log0.error("IO Error", ioe);
			}
		return db;
	}

	/**
	 * Runs getDB0 through doPrivileged with the flags boxed as Boolean; any exception is logged
	 * and null is returned.
	 */
	DBImpl getDB(boolean critical, boolean log) {
		try {
			return (DBImpl) securityUtil.doPrivileged(this, DBActivator_getDB,
					critical ? Boolean.TRUE : Boolean.FALSE,
					log ? Boolean.TRUE : Boolean.FALSE);
		} catch (Exception pae) {
			Log log0 = LogRef.getLog(context);
			if (log0 != null)
				log0.error("IO Error" + pae.toString(), pae);
			return null;
		}
	}

	/**
	 * The first successful call deletes every node whose name parses as an id of a bundle no
	 * longer installed. For nodes "5" and "abc", "abc" is skipped and "5" is deleted if
	 * getBundle(5) returns null. cleanupPerformed is set only once the database was obtained, so a
	 * failed attempt is retried on the next call.
	 */
	public Object getService(Bundle bundle, ServiceRegistration reg) {
		if (!cleanupPerformed) {
			DBImpl db0 = getDB(default_critical, true);
			if (db0 != null) {
				Iterator it = db0.getNodes().iterator();
				while (it.hasNext()) {
					String current = it.next().toString();
					long bundleId = 0;
					try {
						bundleId = Long.parseLong(current);
					} catch (NumberFormatException nfe) {
						continue;
					}
					if (context.getBundle(bundleId) == null) {
						try {
							db0.delete(null, new String[] { current });
						} catch (IOException exc) {
						}
					}
				}
				cleanupPerformed = true;
			}
		}
		if (reg != sReg && sReg != null) {
			synchronized (this) {
				if (isStopped)
					throw new IllegalStateException();
				// A failed init is logged and leaves DBMan null; a successful result is stored
				// only if stop has not run meanwhile.
				if (DBMan == null) {
					DBManagerImpl tmp = new DBManagerImpl(context, this);
					try {
						tmp.init();
						if (!isStopped && DBMan == null)
							DBMan = tmp;
					} catch (Throwable t) {
						DBMan = null;
						Log log = LogRef.getLog(context);
						if (log != null)
							log.error("IO Error", t);
					}
				}
				return useCallerDir ? findService(bundle) : (Object)DBMan;
			}
		} else {
			DBImpl db = this.getDB(default_critical, true);
			// The wrapper carries the requesting bundle's id.
			return db == null ? null : new DBWrapper(db, bundle.getBundleId());
		}
	}

	/**
	 * Runs under the lock held by getService; managers are matched by caller identity, and a new
	 * one is appended on a miss.
	 */
	private DBManagerImpl findService(Bundle bundle) {
		for (int i = 0; dbManagers != null && i < dbManagers.size(); i++)
			if (((DBManagerImpl) dbManagers.get(i)).caller == bundle)
				return (DBManagerImpl) dbManagers.get(i);
		DBManagerImpl current = new DBManagerImpl(context, this, bundle);
		dbManagers.add(current);
		return current;
	}

	public void ungetService(Bundle bundle, ServiceRegistration reg,
			Object service) {
	}

	public boolean timeoutOccured() {
		return false;
	}

	/**
	 * Uses param as the manager when it is non-null, otherwise the shared DBMan, which may still
	 * be null; after stop it throws IOException instead.
	 */
	private final DBManagerImpl getDbMan(Object param) throws IOException {
		DBManagerImpl man = (DBManagerImpl) param;
		if (man == null)
			synchronized (this) {
				if (this.isStopped)
					throw new IOException("DB Closed.");
				man = this.DBMan;
			}
		return man;
	}

	/**
	 * Argument positions differ per code: for the String and File variant the File is p1 and the
	 * name p2. The timer case reads timerTracker directly, so getTimerTracker must have run first.
	 * Unknown codes return null.
	 */
	public Object dispatchPrivileged(int dispatch, Object p1, Object p2,
			Object p3, Object p4) throws Exception {
		switch (dispatch) {
		case DBActivator_getDB:
			return getDB0(((Boolean) p1).booleanValue(), ((Boolean) p2)
					.booleanValue());
		case DBManagerImpl_getCustomDB_File:
			return getDbMan(null).getCustomDB0((File) p1,
					((Boolean) p2).booleanValue());
		case DBManagerImpl_getCustomDB_String_File:
			return getDbMan(null).getCustomDB0((String) p2, (File) p1,
					((Boolean) p3).booleanValue());
		case DBManagerImpl_getCustomDB_String:
			return getDbMan(p3).getCustomDB0((String) p1,
					((Boolean) p2).booleanValue());
		case DBImpl_modify:
			((DBImpl) p1).defragment0();
			return null;
		case DBImpl_getThreadPoolManager:
			ServiceReference ref = context
					.getServiceReference(ThreadPoolManager.class.getName());
			return ref == null ? null : context.getService(ref);
		case DBActivator_getTimer:
			return timerTracker.getService();
		case DBActivator_deleteFile:
			return DBManagerImpl.deleteFile0((File) p1) ? Boolean.TRUE
					: Boolean.FALSE;
		}
		return null;
	}
}
