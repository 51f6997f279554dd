/*
 * Hands out reference-counted custom database wrappers and keeps them in the shared `dbs` table,
 * keyed by "f_" plus an absolute path or "a_" plus an alias, with every table access synchronized
 * on `dbs`. The public `getCustomDB` methods pass their arguments and an operation constant to
 * `activator.securityUtil.doPrivileged` and rewrap any non-IO exception as an IOException. The
 * static `allDBs` registry records each logged database's root path under the key {"all", name},
 * so `init` must open it before logged aliased databases are created. Callers pair each get with
 * an `ungetCustomDB`, which closes the database when its count reaches zero. Deletion is refused
 * while a database is still in the table.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class DBManagerImpl implements DBManager {

	/**
	 * When set, alias-only databases are rooted under this bundle's data area instead of under
	 * `bCtx`'s.
	 */
	Bundle caller = null;
	BundleContext bCtx = null;
	private Hashtable dbs = null;
	/**
	 * Static and assigned only by the first instance built, so later instances keep that activator
	 * whatever argument they receive.
	 */
	static DBActivator activator = null;
	/**
	 * One registry shared by every instance; `close` on any instance closes it.
	 */
	static DBWrapper allDBs;
	/**
	 * Matched elsewhere with ==, so registry handling applies when this very constant is passed,
	 * as `init` does.
	 */
	private static String SAVED_DB_ALIASES = "all_dbs";// name of custom db,
	// which saved aliases of
	// other custom dbs
	boolean closed = false;
	
	protected DBManagerImpl(BundleContext bCtx, DBActivator activator) {
		this.bCtx = bCtx;
		if (this.activator == null) {
			this.activator = activator;
		}
		if (dbs == null) {
			dbs = new Hashtable(5);
		}
	}

	protected DBManagerImpl(BundleContext bCtx, DBActivator activator,
			Bundle caller) {
		this.bCtx = bCtx;
		if (this.activator == null) {
			this.activator = activator;
		}
		if (dbs == null) {
			dbs = new Hashtable(5);
		}
		this.caller = caller;
	}

	/**
	 * Opens the registry through the alias-only path with critical false, so it is neither logged
	 * into itself nor stored in `dbs`.
	 */
	void init() throws IOException {
		allDBs = (DBWrapper)getCustomDB(SAVED_DB_ALIASES, false);
	}

	public DB getCustomDB(File root) throws IOException {
		return getCustomDB(root, activator.default_critical);
	}

	public DB getCustomDB(File root, boolean critical) throws IOException {
		try {
			return (DB) activator.securityUtil.doPrivileged(activator,
					DBActivator.DBManagerImpl_getCustomDB_File, root,
					critical ? Boolean.TRUE : Boolean.FALSE);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	DB getCustomDB0(File root, boolean critical) throws IOException {
		DBWrapper tmp_db = null;
		String key = "f_" + root.getAbsolutePath();
		synchronized (dbs) {
			if ((tmp_db = (DBWrapper) dbs.get(key)) != null) {
				// A repeat request shares the wrapper and bumps its count, so every successful get
				// needs a matching unget.
				tmp_db.users++;
				return tmp_db;
			}
			// A directory already owned by another table entry cannot gain a second key.
			if (getAlias(root) != null) {
				throw new IOException(NLS.fmt(
						"File {0} is already mapped to alias, "
								+ "can't be mapped to another. ", root
								.getAbsolutePath()));
			}
			if (!root.isDirectory()) {
				if (!root.mkdirs()) {
					throw new IOException(NLS.fmt("Can't create root: {0}", root
							.getPath()));
				}
			}
			tmp_db = getDB0(root, key, critical, false);
			tmp_db.alias = key;
			dbs.put(key, tmp_db);
			if (this.allDBs != null) {// if DBImpl is in initialization at this
				// moment allDBs
				// hasn't been initialized yet
				allDBs.setValue(new String[] {"all",
						root.getAbsolutePath()}, root.getAbsolutePath(),
						(byte) 2);
			}
			return tmp_db;
		}
	}

	public DB getCustomDB(String alias, File root) throws IOException {
		return getCustomDB(alias, root, activator.default_critical);
	}

	public DB getCustomDB(String alias, File root, boolean critical)
			throws IOException {
		try {
			return (DB) activator.securityUtil.doPrivileged(activator,
					DBActivator.DBManagerImpl_getCustomDB_String_File, root, alias,
					critical ? Boolean.TRUE : Boolean.FALSE);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	DB getCustomDB0(String alias, File root, boolean critical)
			throws IOException {
		// Only the registry itself runs without logging.
		boolean useLog = (alias == SAVED_DB_ALIASES) ? false : true;
		DBWrapper tmp_db;
		String key = "a_" + alias;
		synchronized (dbs) {
			if (this.closed) {
				return null;
			}
			if ((tmp_db = (DBWrapper) dbs.get(key)) != null) {
				// An alias is reused only with the same root, or when both roots are null; any
				// other root is a duplicate.
				if (((tmp_db.file == null) && (root == null))
						|| ((tmp_db.file != null) && (tmp_db.file.equals(root)))) {
					tmp_db.users++;
					return tmp_db;
				}

				throw new IOException(NLS.fmt("Duplicate alias: {0}", alias));
			}
			if (getAlias(root) != null) {
				throw new IOException(NLS.fmt(
						"File {0} is already mapped to alias, "
								+ "can't be mapped to another. ", root
								.getAbsolutePath()));
			}
			if (!root.isDirectory()) {
				if (!root.mkdirs()) {
					throw new IOException(NLS.fmt("Can't create root: {0}", root
							.getPath()));
				}
			}
			tmp_db = getDB0(root, key, critical, useLog);
			tmp_db.alias = key;
			// Only logged databases enter the table and the registry, so each request for the
			// registry itself builds a new wrapper with a count of 1.
			if (useLog) {
				allDBs.setValue(new String[] {"all", alias},
						root.getAbsolutePath(), (byte) 2);
				dbs.put(key, tmp_db);
			}
			return tmp_db;
		}
	}

	DB getCustomDB0(String alias, boolean critical) throws IOException {
		// special for main DB
		if ("<main>".equals(alias)) {
			activator.getDB0(critical, true);
			return activator.dbw;
		}

		// In single-database mode every alias gets a new wrapper over the activator's database,
		// and the table is bypassed.
		if (activator.singleDB) {
			return new DBWrapper(activator.getDB(critical,
					alias == SAVED_DB_ALIASES ? false : true), alias);
		}
		// The lock is dropped before resolving the root, and the call at the end re-enters it and
		// checks again. If another thread registers the alias meanwhile, that check shares its
		// entry when the roots match.
		synchronized (dbs) {
			if (this.closed) {
				return null;
			}
			String tmp_alias = "a_" + alias;
			DBWrapper tmp_db;
			if ((tmp_db = (DBWrapper) dbs.get(tmp_alias)) != null) {
				tmp_db.users++;
				return tmp_db;
			}
		} // end synchronized
		// Example: alias "cfg" with no caller gives `bCtx.getDataFile("cfg")`; with a caller it
		// gives "cfg" under the caller bundle's data directory.
		File root = null;
		if (caller == null) {
			root = bCtx.getDataFile(alias);
		} else {
			File homeDir = caller.getBundleContext().getDataFile("");
			root = new File(homeDir, alias);
		}
		return getCustomDB0(alias, root, critical);

	}

	public DB getCustomDB(String alias) throws IOException {
		return getCustomDB(alias, activator.default_critical);
	}

	public DB getCustomDB(String alias, boolean critical) throws IOException {
		try {
			return (DB) activator.securityUtil.doPrivileged(activator,
					DBActivator.DBManagerImpl_getCustomDB_String, alias, critical ? Boolean.TRUE
							: Boolean.FALSE, this);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	DBWrapper getDB0(File root, String alias, boolean critical, boolean useLog)
			throws IOException {
		DBImpl custom = new DBImpl(bCtx, root, alias, critical, useLog);
		DBWrapper res = new DBWrapper(custom);
		// A new wrapper starts owned by its single requester.
		res.users = 1;
		return res;
	}

	public void ungetCustomDB(DB dbCustom) {
		DBWrapper tmp_db = ((DBWrapper) dbCustom);
		// Handles on the main database are ignored, because they were never counted.
		if ((tmp_db == activator.dbw)
				|| (activator.dbw != null && tmp_db.db == activator.dbw.db))
			return;
		synchronized (dbs) {
			if (this.closed) {
				return;
			}
			// FindBugs - false positive - tmp_db is local var
			if (--tmp_db.users <= 0) {
				// At zero the entry is removed under its prefixed key and closed. After `close()`
				// has set the flag, releases are ignored.
				if (tmp_db.alias != null) {
					dbs.remove(tmp_db.alias);
				}
				tmp_db.db.close();
			}
		}
	}

	public void ungetCustomDB(String alias) {
		if ("<main>".equals(alias))
			return;

		synchronized (dbs) {
			if (this.closed) {
				return;
			}
			DBWrapper tmp_db = (DBWrapper) dbs.get("a_" + alias);
			if (tmp_db != null) {
				if (--tmp_db.users <= 0) {
					if (tmp_db.alias != null) {
						dbs.remove(tmp_db.alias);
					}
					tmp_db.db.close();
				}
			}
		}
	}

	/**
	 * Runs `timer(1)` on the main database under its lock, and the finally block releases the lock
	 * even if the timer throws.
	 */
	public void save() {
		DBImpl db = activator.getDB(activator.default_critical, true);
		if (db != null) {
			db.lock();
			try {
				db.timer(1);
			} finally {
				db.unlock();
			}
		}
	}

	public String[] listActiveCustomDBAliases() {
		int size = -1;
		Enumeration aliases = null;
		synchronized (dbs) {
			size = dbs.size();
			// Clones the table so the keys can be read outside the lock; `size` is taken at the
			// same moment, so it matches the clone.
			aliases = ((Hashtable) dbs.clone()).keys();
		}
		if (size == 0)
			return DBWrapper.EMPTY_STRING_ARRAY;

		String[] res = new String[size];
		size = 0;
		StringBuffer tmp = new StringBuffer(25);
		while (aliases.hasMoreElements()) {
			tmp.setLength(0);
			tmp.append((String) aliases.nextElement());
			// Strips the two-character prefix: "a_cfg" becomes "cfg" and "f_/data/x" becomes
			// "/data/x".
			res[size++] = tmp.substring(2);
		}
		return res;
	}

	public String[] listCustomDBAliases() {
		String[] res = null;
		try {
			// Returns the registry names; if the read fails, the trace is printed and null is
			// returned.
			res = allDBs.list(new String[] {"all"}, DB.TYPE_ALL);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	void close() {
		synchronized (dbs) {
			// The flag makes a second call skip the loop, but the registry below is closed on
			// every call.
			if (!closed) {
				DBWrapper tmp_db;
				for (Enumeration en = dbs.elements(); en.hasMoreElements();) {
					tmp_db = (DBWrapper) en.nextElement();
					tmp_db.db.close();
				}
				closed = true;
			}
		}
		allDBs.db.close();
		caller = null;
	}

	public boolean deleteCustomDB(DB dbCustom) {
		DBWrapper tmp_db = (DBWrapper) dbCustom;
		if ((tmp_db == activator.dbw)
				|| (activator.dbw != null && tmp_db.db == activator.dbw.db))
			return false;
		synchronized (dbs) {
			Log log = LogRef.getLog(bCtx);
			// Being in the table means the database is still held, so it is refused with a
			// warning.
			if (dbs.containsKey(tmp_db.alias)) {
				if (log != null) {
					log.warning("Custom DB is still in use. Can't be deleted.",
							null);
				}
				return false;
			}
			try {
				allDBs.delete(new String[] {"all",
						tmp_db.alias.substring(2)});
			} catch (IOException e) {
				if (log != null)
					log.warning("The file could not be deleted from the"
							+ " list!", null);
			}
			return deleteFile(tmp_db.file);
		}
	}

	public boolean deleteCustomDB(String alias) {
		if ("<main>".equals(alias))
			return false;
		String key = "a_" + alias;
		synchronized (dbs) {
			String file = null;
			try {
				// Looks up the root path recorded for the alias; an alias with no record is
				// refused.
				file = (String) allDBs.getValue(new String[] {"all",
						alias});
			} catch (IOException e) {
				return false;
			}

			final Log log = LogRef.getLog(bCtx);
			if (file == null) {
				if (log != null)
					log.warning(NLS.fmt("No Custom DB with alias {0}", alias),
							null);
				return false;
			}
			if (dbs.containsKey(key)) {
				if (log != null)
					log.warning("Custom DB is still in use. Can't be deleted.",
							null);
				return false;
			}
			try {
				allDBs.delete(new String[] {"all", alias});
			} catch (IOException e) {
				if (log != null)
					log.warning("The file could not be deleted from the"
							+ " list!", null);
			}
			File f = new File(file);
			return deleteFile(f);
		}
	}

	private static boolean deleteFile(File file) {
		try {
			return ((Boolean) activator.securityUtil.doPrivileged(activator,
					DBActivator.DBActivator_deleteFile, file)).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deletes depth-first, children before their directory; a missing file counts as deleted.
	 * Because of the short-circuit &&, the siblings after the first failure are not attempted, and
	 * the result is false.
	 */
	final static boolean deleteFile0(File file) {
		if (!file.exists()) {
			return true;
		}
		boolean deleted = true;
		if (file.isDirectory()) {
			File[] subFiles = file.listFiles();
			for (int i = 0; i < subFiles.length; i++) {
				deleted = deleted && deleteFile0(subFiles[i]);
			}
		}
		return deleted && file.delete();
	}

	/**
	 * Callers hold the `dbs` lock. Returns the matching entry's key with its prefix, or null.
	 */
	private String getAlias(File file) {
		DBWrapper[] wrappers = (DBWrapper[]) (DBWrapper[]) dbs.values()
				.toArray(new DBWrapper[dbs.values().size()]);
		for (int i = 0; i < wrappers.length; i++) {
			if (wrappers[i].file.equals(file)) {
				return wrappers[i].alias;
			}
		}
		return null;
	}

}
