package com.zalnoren.mbs.impl.services.core.db;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DBManager provides access to the Database Service 2 - the service to
 * store and access hierarchical data. It encapsulates the access to the
 * default Database. It also allows to get access to custom databases. All the
 * permission checking is centralized in this class and the singlepurpose
 * classes cooperate with it to provide complete security and reflect access
 * state. There are two kinds of custom data bases - with alias which is
 * specified by the caller and the other - without alias which is completely
 * internal allocation root and is only accessible by handling specific runtime
 * instance.
 */
class DBManagerImpl implements DBManager {
    /**
     * Map where all the "open" Custom DB instances are stored to provide fast
     * access. So that allocation of custom handler of known alias always returns
     * the same File allocation and also deallocation.
     */
    private Hashtable dbs = null;
    /** Tracker of the DBService 2. */
    private final Tracker tracker;
    /** Client bundle requesting the Custom DB. */
    Bundle caller = null;
    /** BundleContext passed on construction */
    BundleContext bCtx = null;
    /**Reference to the activator implementor of the OSGi service*/
    static DBActivator activator = null;
    /** Internal registry with custom dbs and their root locations. */
    static DBWrapper allDBs;
    /**Attribute to keep information whether the manager is closed*/
    boolean closed = false;
    
    /** Abstract file name where the index and db files of the all DBs DB are stored. */
    private static final String SAVED_DB_ALIASES = "all_dbs";

    /**
     * Note that activator is static: the first manager constructed sets it, and later constructors
     * keep that value whatever they are passed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DBManagerImpl.class.getName());

    /**
     * Constructs a DBManager for the given bundle context.
     * 
     * @param bCtx
     *            the context of the bundle for which the DBManager is created
     */
    protected DBManagerImpl(final BundleContext bCtx, DBActivator activator, Tracker tracker) {
        this.bCtx = bCtx;
        this.tracker = tracker;
        if (DBManagerImpl.activator == null)
            DBManagerImpl.activator = activator;
        // dbs is an instance field, so every manager starts with its own empty table of open
        // handles and its own lock.
        if (dbs == null)
            dbs = new Hashtable(5);
    }

    /**
     * Constructs a DBManager for the given bundle context. Caller is also set.
     * It is used to provide appropriate location where custom db's are placed.
     * 
     * @param bCtx
     *            the context of the bundle for which the DBManager is created
     * @param caller
     *            the bundle which has requested the custom DB
     */

    protected DBManagerImpl(final BundleContext bCtx, DBActivator activator, Bundle caller, Tracker tracker) {
        this.bCtx = bCtx;
        this.tracker = tracker;
        if (DBManagerImpl.activator == null)
            DBManagerImpl.activator = activator;
        if (dbs == null)
            dbs = new Hashtable(5);
        // A non-null caller makes alias-only requests place their roots under the caller's data
        // area instead of this bundle's.
        this.caller = caller;
    }
    
    /**
     * Inits all DBs
     * @throws IOException
     */
    void init() throws IOException {
        // The alias registry is itself a custom db named all_dbs. Because getCustomDB0 turns
        // logging off for that alias, the registry is not recorded in itself and not kept in dbs.
        // allDBs is static, so the last init wins.
        allDBs = (DBWrapper) getCustomDB(SAVED_DB_ALIASES, false);
    }
    
    /**
     * Creates CustomDB with root File in abstract file system. If db is not
     * empty it is loaded.
     * 
     * @param root
     *            "root directory" of this db.
     * @return the created db
     */
    public DB getCustomDB(final File root) throws IOException {
        return getCustomDB(root, DBActivator.default_critical);
    }

    /**
     * Creates CustomDB which is intended to work with an external data file.
     * 
     * @param root
     *            "root directory" of this db.
     * @param critical
     *            whether the db is critical
     * @return the created db
     */
    public DB getCustomDB(final File root, boolean critical) throws IOException {
        DB tmpDB = null;
        try {
            // The work runs through the privileged dispatcher under the file operation code. An
            // IOException is rethrown; any other exception is only logged, and null is returned.
            tmpDB = (DB) DBActivator.securityUtil.doPrivileged(activator, DBActivator.DB_MANAGER_IMPL_GET_CUSTOM_DB_FILE, root, critical ? Boolean.TRUE : Boolean.FALSE);
        } catch (Exception e) {
            LOGGER.error(String.format("Unexpected error getting custom db %s", root), e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }

        return tmpDB;
    }

    DB getCustomDB0(final File root, boolean critical) throws IOException {
        DBWrapper tmpDb = null;
        // File-keyed entries use the prefix "f_" and alias entries use "a_". Code that derives
        // names strips exactly two characters, so both prefixes must keep that length.
        final String key = "f_" + root.getAbsolutePath();
        synchronized (dbs) {
            // Asking for an open root again returns the same wrapper and counts one more user.
            // Each successful get needs a matching ungetCustomDB before the db is closed.
            if ((tmpDb = (DBWrapper) dbs.get(key)) != null) {
                ++tmpDb.users;
                return tmpDb;
            }
            // getAlias compares File objects with equals, which compares path strings. The key
            // above uses the absolute path, so a relative and an absolute spelling of one root get
            // different keys.
            if (getAlias(root) != null) {
                throw new IOException(NLS.fmt("File {0} is already mapped to alias, can't be mapped to another. ", root.getAbsolutePath()));
            }
            // An existing directory is used as it is. Otherwise mkdirs must succeed, or nothing is
            // registered.
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException(NLS.fmt("Can't create root: {0}", root.getPath()));
            }

            // File-keyed dbs are created without logging and with permCheck false, so their
            // wrappers never run permission checks.
            tmpDb = getDB0(root, key, critical, false, false);
            // After this, the wrapper's alias equals the table key, so remove(alias) on release
            // finds the entry.
            tmpDb.alias = key;
            dbs.put(key, tmpDb);

            // allDBs is still null while init builds the registry itself. Once it exists, each
            // file root is recorded under "all" using its absolute path as both name and value.
            if (allDBs != null) {
                allDBs.setValue(new String[] { "all", root.getAbsolutePath() }, root.getAbsolutePath(), (byte) 2);
            }
            return tmpDb;
        }
    }

    /**
     * Creates CustomDB with given alias and given root location in abstract
     * file system. If custom db doesn't exist it is created. If it has already
     * been used data is loaded from it.
     * 
     * @param alias
     *            of custom db which denotes it.
     * @param root
     *            root of the abstract file system allocation.
     * @return customDB with given alias, @see com.zalnoren.mbs.services.db.DB
     */
    public DB getCustomDB(final String alias, final File root) throws IOException, SecurityException {
        // The main db needs no CREATE permission. All other aliases are checked before any file is
        // touched.
        if (DBActivator.accessCheck && !"<main>".equals(alias)) {
            DBActivator.checkPermission(alias, "CREATE");
        }
        return getCustomDB(alias, root, DBActivator.default_critical);
    }

    /**
     * Creates CustomDB with given alias and given root location in abstract
     * file system. If custom db with this alias doesn't exist it is created. if
     * it has already been used data is loaded from it.
     * 
     * @param alias
     *            of custom db which denotes it.
     * @param root
     *            root of the abstract file system allocation.
     * @param critical
     *            whether the db is critical
     * @return customDB with given alias, @see com.zalnoren.mbs.services.db.DB
     */

    public DB getCustomDB(final String alias, final File root, boolean critical) throws IOException, SecurityException {
        if (DBActivator.accessCheck && !"<main>".equals(alias)) {
            DBActivator.checkPermission(alias, "CREATE");
        }

        DB tmpDB = null;
        try {
            tmpDB = (DB) DBActivator.securityUtil.doPrivileged(activator, DBActivator.DB_MANAGER_IMPL_GET_CUSTOM_DB_STRING_FILE, root, alias, critical ? Boolean.TRUE : Boolean.FALSE);
        } catch (Exception e) {
            LOGGER.error(String.format("Unexpected error getting custom db %s", root), e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }
        return tmpDB;
    }

    DB getCustomDB0(final String alias, final File root, boolean critical) throws IOException {
        // The registry's own alias is the only one created without logging and not tracked in dbs.
        final boolean useLog = !SAVED_DB_ALIASES.equals(alias);
        final String key = "a_" + alias;

        synchronized (dbs) {
            /*
             * When the db manager is closed return null. It can be closed when
             * framework closes but techs still call for db.
             */
            if (closed) {
                return null;
            }
            DBWrapper tmpDb;
            if ((tmpDb = (DBWrapper) dbs.get(key)) != null) {
                // An open alias is reused only for the same root, or when both roots are null. A
                // different root for a known alias is rejected.
                if (((tmpDb.file == null) && (root == null)) || ((tmpDb.file != null) && tmpDb.file.equals(root))) {
                    ++tmpDb.users;
                    return tmpDb;
                } 
                throw new IOException(NLS.fmt("Duplicate alias: {0}", alias));

            }
            if (getAlias(root) != null) {
                throw new IOException(NLS.fmt("File {0} is already mapped to alias, can't be mapped to another. ", root.getAbsolutePath()));
            }
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException(NLS.fmt("Can't create root: {0}", root.getPath()));
            }

            tmpDb = getDB0(root, key, critical, useLog, true);
            tmpDb.alias = key;
            // The registry skips both steps, so the loop in close() never reaches it and it has to
            // be closed separately there.
            if (useLog) {
                allDBs.setValue(new String[] { "all", alias }, root.getAbsolutePath(), (byte) 2);
                dbs.put(key, tmpDb);
            }

            return tmpDb;
        }
    }

    DB getCustomDB0(final String alias, boolean critical) throws IOException {
        // "<main>" always maps to the activator's shared wrapper, which is never reference-counted
        // or closed by this manager.
        if ("<main>".equals(alias)) {
            activator.getDB0(critical, true);
            return activator.dbw;
        }
        // In single-db mode every alias becomes a subtree of the main database. Each call builds a
        // new wrapper that is not stored in dbs, so its users count stays 0.
        if (DBActivator.singleDB) {
            return new DBWrapper(activator.getDB(critical, !SAVED_DB_ALIASES.equals(alias)), alias, true);
        }

        // Here the lock covers only the fast lookup. The slower path below checks again under the
        // lock, so two first requests for the same alias end with one shared handle.
        synchronized (dbs) {
            /*
             * When the db manager is closed return null. It can be closed when
             * framework closes but techs still call for db.
             */
            if (closed) {
                return null;
            }
            final String tmpAlias = "a_" + alias;
            DBWrapper tmpDb;
            if ((tmpDb = (DBWrapper) dbs.get(tmpAlias)) != null) {
                ++tmpDb.users;
                return tmpDb;
            }
        }

        File root = null;
        // With no caller the root comes from this manager's bundle data area. Otherwise it is the
        // alias directory inside the caller's data area.
        if (caller == null) {
            root = bCtx.getDataFile(alias);
        } else {
            final File homeDir = caller.getBundleContext().getDataFile("");
            root = new File(homeDir, alias);
        }        

        return getCustomDB0(alias, root, critical);
    }

    /**
     * Creates CustomDB with given alias and default "root" location in abstract
     * file system. Location of root is given by the alias. If custom db doesn't
     * exist it is created. If it has already been used data is loaded from it.
     * 
     * @param alias
     *            of custom db which denotes it and its root location.
     * @return customDB with given alias, @see com.zalnoren.mbs.services.db.DB
     */
    public DB getCustomDB(final String alias) throws IOException, SecurityException {
        if (DBActivator.accessCheck && !"<main>".equals(alias)) {
            DBActivator.checkPermission(alias, "CREATE");
        }
        return getCustomDB(alias, DBActivator.default_critical);
    }

    /**
     * Creates CustomDB with given alias and default location of root in
     * abstract file system. If custom db doesn't exist it is created. If it has
     * already been used data is loaded from it.
     * 
     * @param alias
     *            of custom db which denotes it.
     * @param critical
     *            whether the db is critical
     * @return customDB with given alias, @see com.zalnoren.mbs.services.db.DB
     */
    public DB getCustomDB(final String alias, boolean critical) throws IOException, SecurityException {
        if (DBActivator.accessCheck && !"<main>".equals(alias)) {
            DBActivator.checkPermission(alias, "CREATE");
        }
        DB tmpDB = null;
        try {
            // this is passed along so the privileged call resolves roots with this manager's
            // caller.
            tmpDB = (DB) DBActivator.securityUtil.doPrivileged(activator, DBActivator.DB_MANAGER_IMPL_GET_CUSTOM_DB_STRING, alias, (critical ? Boolean.TRUE : Boolean.FALSE), this);
        } catch (Exception e) {
            LOGGER.error(String.format("Unexpected error getting custom db %s", alias), e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }
        return tmpDB;
    }

    /**
     * Every new wrapper starts with one user, which stands for the handle returned by the call
     * that created it. permCheck becomes the wrapper's madeWithAlias flag.
     */
    DBWrapper getDB0(final File root, final String alias, final boolean critical, final boolean useLog,
            boolean permCheck) throws IOException {
        final DBImpl custom = new DBImpl(bCtx, root, alias, critical, useLog, tracker);
        final DBWrapper res = new DBWrapper(custom, permCheck);
        res.users = 1;
        return res;
    }

    /**
     * Deallocates provided handler of customDB. When it has no more users it
     * is removed and its db is closed. The main DB is never deallocated.
     * 
     * @param dbCustom
     *            - customDB handler to be deallocated.
     */

    public void ungetCustomDB(final DB dbCustom) {
        // Only wrappers produced by this manager are accepted; any other DB implementation fails
        // on this cast.
        final DBWrapper tmpDb = (DBWrapper) dbCustom;
        /* not allow to try to "unget" or save() the main DB */
        if ((tmpDb != activator.dbw) && (activator.dbw == null || tmpDb.db != activator.dbw.db)) {
            synchronized (dbs) {
                /*
                 * When the db manager is closed return. It can be closed
                 * when framework closes but techs still call for db.
                 */
                if (closed) {
                    return;
                }
                // The db is closed only when its last user releases it. Its table entry is removed
                // at the same moment, so a later get reopens it from disk.
                --tmpDb.users;
                if (tmpDb.users <= 0) {
                    // Wrappers built from an alias prefix have no alias and so were never in the
                    // table.
                    if (tmpDb.alias != null) {
                        dbs.remove(tmpDb.alias);
                    }
                    tmpDb.db.close();
                }
            }
        }
    }

    /**
     * Deallocates provided handler of custom DB of well known alias. If the
     * specified alias doesn't has handler allocated nothing happens.
     * 
     * @param alias
     *            custom db handler known by to be deallocated.
     */
    public void ungetCustomDB(final String alias) {
        // The main db cannot be released by alias.
        if ("<main>".equals(alias)) {
            return;
        }
        /*
         * When the db manager is closed return. It can be closed when
         * framework closes but techs still call for db.
         */
        synchronized (dbs) {
            if (closed) {
                return;
            }
            final String tmpAlias = "a_" + alias;
            final DBWrapper tmpDb = (DBWrapper) dbs.get(tmpAlias);
            if (tmpDb != null) {
                // Release the db when no users remain.
                if (--tmpDb.users <= 0) {
                    if (tmpDb.alias != null) {
                        dbs.remove(tmpDb.alias);
                    }
                    tmpDb.db.close();
                }
            }
        }
    }

    /**
     * Instructs the DatabaseManager to save the main DB.
     */
    public void save() {
        // This saves the main db, not this manager's custom dbs.
        final DBImpl db = activator.getDB(DBActivator.default_critical, true);
        if (db != null) {
            // lock() reports whether the lock was taken, and only a taken lock is released in
            // finally.
            boolean locked = db.lock();
            try {
                db.timer(1);
            } finally {
                if (locked) {
                    db.unlock();
                }
            }
        }
    }

    /**
     * Gives aliases of custom DB instances that you have at a time,
     * irrespective of which bundle had requested them.
     * 
     * @return Array of strings denoting currently allocated DB handlers.
     */
    public String[] listActiveCustomDBAliases() {
        int size = -1;
        Enumeration aliases = null;
        // The size and a clone are captured together under the lock, so the array size matches the
        // keys even if the table changes during the loop.
        synchronized (dbs) {
            size = dbs.size();
            aliases = ((Hashtable) dbs.clone()).keys();
        }
        if (size == 0) {
            return DBWrapper.EMPTY_STRING_ARRAY;
        }
        final String[] res = new String[size];
        size = 0;
        final StringBuilder tmp = new StringBuilder(25);
        while (aliases.hasMoreElements()) {
            tmp.setLength(0);
            tmp.append((String) aliases.nextElement());
            // Example: "a_prefs" gives "prefs", and "f_/data/x" gives "/data/x". File-keyed
            // entries therefore show up as absolute paths.
            res[size++] = tmp.substring(2);
        }
        return res;
    }

    /**
     * Lists the aliases of all custom Database instances registered in the
     * internal registry.
     * 
     * @return Array of strings denoting the registered custom DB aliases, or
     *         null if listing fails.
     */
    public String[] listCustomDBAliases() {
        String[] res = null;
        try {
            // The result mixes aliases with the absolute paths of file-keyed dbs, since both are
            // recorded under "all". It is null if the registry read fails.
            res = allDBs.list(new String[] { "all" }, DB.TYPE_ALL);
        } catch (IOException e) {
            LOGGER.error("Error listing custom db aliases", e);
        }
        return res;
    }

    /**
     * Closes all used DBs even if they are in use. Then sets a status of the
     * instance to closed - this is to prevent requests from techs that call the
     * db after the framework has been stopped. All closures of DB handlers
     * should be done only here.
     */
    void close() {
        // Closing happens once. Entries stay in the table, but the closed flag makes later alias
        // gets and both ungets return at once.
        synchronized (dbs) {
            if (!closed) {
                final Enumeration vals = dbs.elements();
                DBWrapper tmpDb = null;
                while (vals.hasMoreElements()) {
                    tmpDb = (DBWrapper) vals.nextElement();
                    tmpDb.db.close();
                }
                closed = true;
            }
        }
        // The registry is closed outside the lock and on every call, because it is not held in
        // dbs.
        allDBs.db.close();
        caller = null;
    }
    
    /**
     * Deletes the given custom DB: it is removed from the internal registry
     * and its root with all its subfolders is purged. The main DB and DBs that
     * are still in use are not deleted.
     */
    public boolean deleteCustomDB(final DB dbCustom) throws SecurityException {
        // Permission names are aliases without the two-character table prefix.
        if (DBActivator.accessCheck && ((DBWrapper) dbCustom).madeWithAlias && !"<main>".equals(((DBWrapper) dbCustom).alias)) {
            DBActivator.checkPermission(((DBWrapper) dbCustom).alias.substring(2), "DELETE");
        }
        final DBWrapper tmpDb = (DBWrapper) dbCustom;
        /* not allow to try to delete or save() the main DB*/
        if ((tmpDb != activator.dbw) && (activator.dbw == null || tmpDb.db != activator.dbw.db)) {
            synchronized (dbs) {
                final Log log = LogRef.getLog(bCtx);
                // A db still held by any user is not deleted. Callers must release every handle
                // first.
                if (dbs.containsKey(tmpDb.alias)) {
                    if (log != null) {
                        log.debug("Custom DB is still in use. Can't be deleted.", null);
                    }
                    return false;
                }
                try {
                    // A failure to remove the registry entry is only logged, and the files are
                    // deleted anyway.
                    allDBs.delete(new String[] { "all", tmpDb.alias.substring(2) });
                } catch (final IOException ioe) {
                    if (log != null) {
                        log.warning("The file could not be deleted from the list!", ioe);
                    }
                }
                return deleteFile(tmpDb.file);
            }

        }
        return false;
    }

    public boolean deleteCustomDB(final String alias) throws SecurityException {
        boolean madeWithAlias = false;
        // madeWithAlias is available only while a handle for the alias is open, so the DELETE
        // check applies only in that case.
        DBWrapper toCheck = ((DBWrapper) dbs.get("a_" + alias));
        madeWithAlias = toCheck != null ? toCheck.madeWithAlias : false;
        if (DBActivator.accessCheck && madeWithAlias && !"<main>".equals(alias)) {
            DBActivator.checkPermission(alias, "DELETE");
        }
        if ("<main>".equals(alias)) {
            return false;
        }
        final String key = "a_" + alias;
        synchronized (dbs) {
            String file;
            try {
            	// The registry maps each alias to its root path. A null value means the alias was
            	// never registered.
            	file = (String) allDBs.getValue(new String[] { "all", alias });
            } catch (IOException e) {
            	LOGGER.error(String.format("Error deleting custom db %s", alias), e);
            	return false;
            }
            final Log log = LogRef.getLog(bCtx);
            if (file == null) {
                if (log != null) {
                    log.debug(NLS.fmt("No Custom DB with alias {0}", alias), null);
                }
                return false;
            }
            if (dbs.containsKey(key)) {
                if (log != null) {
                    log.debug("Custom DB is still in use. Can't be deleted.", null);
                }
                return false;
            }
            try {
                allDBs.delete(new String[] { "all", alias });
            } catch (final IOException ioe) {
                if (log != null) {
                    log.warning("The file could not be deleted from the list!", ioe);
                }
            }
            return deleteFile(new File(file));
        }
    }

    private static boolean deleteFile(File file) {
    	try {
    		// The cast unboxes the Boolean result. Any exception is logged and reported as false.
    		return (Boolean)DBActivator.securityUtil.doPrivileged(activator, DBActivator.DB_ACTIVATOR_DELETE_FILE, file);
    	} catch (Exception e) {
    		LOGGER.error(String.format("Error deleting file %s", file.getAbsolutePath()), e);
    	}
    	return false;
    }
    
    static final boolean deleteFile0(final File file) {
        // A root that does not exist counts as already deleted.
        if (!file.exists()) {
            return true;
        }
        // delete all files and subdirs recursively.
        // File#delete() does not work on directories with content.
        boolean deleted = true;
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error. The directory is then treated as empty, and
            // its own delete below decides the result.
            final File[] subFiles = file.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (int i = 0; i < subFiles.length; i++) {
                    // The && short-circuits, so after the first failed child the remaining
                    // siblings are not attempted.
                    deleted = deleted && deleteFile0(subFiles[i]);
                }
            }
        }
        // A directory is removed only after all of its contents.
        return deleted && file.delete();
    }

    /**
     * If someone has already allocated this specific root.
     * 
     * @param file
     *            the root to look for
     * @return the alias mapped to the root, or null if there is none
     */
    private String getAlias(File file) {
        // This is a linear scan over the open handles. The db paths call it inside synchronized
        // (dbs), and it returns the table key of the match.
        DBWrapper[] wrappers = (DBWrapper[]) dbs.values().toArray(new DBWrapper[dbs.values().size()]);
        for (int i = 0; i < wrappers.length; i++) {
            if (wrappers[i].file.equals(file)) {
                return wrappers[i].alias;
            }
        }
        return null;
    }
}
