package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.mbs.services.backup.BackupUtil;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom database that delegates access to the default - "main" database
 * instance and provides protection for valid usage.
 * 
 */
class DBWrapper implements DB, PrivilegedDispatcher {
	
	/**
	 * These are operation codes that dispatchPrivileged accepts. Callers must pass arguments in
	 * the order that method reads them.
	 */
	private static final int PRIVILIGED_BACKUP = 1;
	private static final int PRIVILIGED_RESTORE = 2;
	
    private static final Logger LOGGER = LoggerFactory.getLogger(DBWrapper.class.getName());
    
    /**
     * Permission checks run only when this flag is set.
     */
    public boolean madeWithAlias = false;
    final DBImpl db;
    File file;
    /**
     * root is the name prefix passed with every call to db. It stays null when the wrapper owns
     * its DBImpl, and then calls address that db's whole tree.
     */
    private String root;
    /**
     * This is the manager's table key, with the "a_" or "f_" prefix. Permission checks strip the
     * prefix with substring(2), so any non-null alias must be at least two characters long.
     */
    String alias;
    /**
     * users counts the handles given out by DBManagerImpl, which changes it only while holding its
     * table lock.
     */
    int users;

    static final String EMPTY_STRING_ARRAY[] = new String[0];

    /**
     * Creates a DB that stores the data relative to the resulting name
     * 
     * @param db
     *            the Database defining handler
     * @param alias
     *            the name relative to which the data is stored
     */
    public DBWrapper(final DBImpl db, final String alias, boolean madeWithAlias) {
        // The prefix constructor leaves file, alias and users unset, so the manager never tracks
        // or counts these wrappers.
        this.db = db;
        this.root = alias;
        this.madeWithAlias = madeWithAlias;
    }

    /**
     * Creates a DB that stores the data relative to the resulting name
     * 
     * @param db
     *            the Database defining handler
     * @param id
     *            the identifier whose string form is used as name
     */
    public DBWrapper(final DBImpl db, final long id, boolean madeWithAlias) {
        // The id is used as its decimal string, so 42 becomes the prefix "42".
        this(db, Long.toString(id), madeWithAlias);
    }

    /**
     * Gets a Database handler for the given database. Its file is the root
     * of the database.
     * 
     * @param db
     *            the database handled by the DB handled to be created
     */
    public DBWrapper(final DBImpl db, boolean madeWithAlias) {
        // The wrapper's file is the db's own root directory, which the manager uses for lookups
        // and deletion.
        this.db = db;
        this.file = db.root;
        this.madeWithAlias = madeWithAlias;
    }

    /**
     * Checks whether some (sub)tree with certain root node name is present in
     * the storage
     * 
     * @param name
     *            - String[] - the address of the node last element of which is
     *            the tree node we want to check whether is present
     * @return true if the node is present, false otherwise
     * @exception IOException
     *                if problems with the file occur
     */
    public boolean isPresent(final String[] name) throws IOException {
        // A null or empty name means the root, which always exists.
        if ((name == null) || (name.length == 0)) {
            return true;
        }
        return db.isPresent(root, name);
    }

    /**
     * Deletes the node with the given name with all its subtree if any
     * 
     * @param name
     *            the name of the node to be deleted, the node can be the root
     *            node of a subtree
     * @exception IOException
     *                if an error occurs on I/O or indexing
     */
    public void delete(final String[] name) throws IOException {
        // The registry is exempt so the manager can remove entries without the caller holding
        // WRITE on the registry alias.
        if (DBActivator.accessCheck && alias != null && madeWithAlias && this != DBManagerImpl.allDBs) {
            DBActivator.checkPermission(alias.substring(2), "WRITE");
        }
        db.delete(root, name);
    }

    /**
     * Lists the content of the specified DBNode that are of certain type(s)
     * 
     * @param name
     *            the name of the node whose content (subnodes) is to be listed,
     *            if the node is root (empty String[] of zero length) the names
     *            of the whole tree are returned
     * @param listWhat
     *            defines the filtering to be applied to the result - possible
     *            values - TYPE_ALL, TYPE_NODE, TYPE_LEAF. The operation list
     *            returns only direct subnodes of the node from which the list
     *            operation is called.
     * @return the result String array with the nodes of the specified node that
     *         fulfill the given condition, there is no specified order in which
     *         the nodes are listed
     * @see DB#TYPE_NODE DB#TYPE_LEAF DB#TYPE_ALL
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public String[] list(final String[] name, final byte listWhat) throws IOException {
        // A null name lists the root, just as an empty one does.
        return db.list(root, (name == null) ? EMPTY_STRING_ARRAY : name, listWhat);
    }

    /**
     * Gets the type of node whose name sequence is passed
     * 
     * @param name
     *            - the Sequence of names of path segments
     * @return the type of the node whose name has been passed - TYPE_NONE if
     *         there is no such node, TYPE_LEAF if it is leaf node with certain
     *         value, TYPE_NODE if this is name of node that has subnodes
     * @exception IOException
     *                if there are problems with the file
     */
    public byte getType(final String[] name) throws IOException {
        if (name == null) {
            throw new NullPointerException("Node name is null");
        }

        if (name.length == 0) {
            // The root is answered here with 0, without reaching the database.
            return 0;
        }
        return db.getType(root, name);
    }

    /**
     * Checks if the value of the leaf (or only leaf) is array
     * 
     * @param name
     *            - the Sequence of names of path
     * @return true if the leaf value is array, false if the leaf value is not
     *         array or the node is such that has subnodes
     * @exception IOException
     *                if there is some problem with the file
     */
    public boolean isArray(final String[] name) throws IOException {
        if (name == null) {
            throw new NullPointerException("Node name is null");
        }
        if (name.length == 0) {
            return false;
        }
        return db.isArray(root, name);
    }

    /**
     * Moves whole subtree from node to another
     * 
     * @param name
     *            - the name of the node that is root partial tree
     * @param newparent
     *            - the name of the new root node of the subtree
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public void move(final String[] name, final String[] newparent) throws IOException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "WRITE");
        }
        if ((name == null) || (newparent == null)) {
            throw new NullPointerException("Node name is null");
        }

        // An empty new parent moves the subtree to the top level.
        if (newparent.length == 0) {
            db.moveToRoot(root, name);
        } else {
            db.move(root, name, newparent);
        }
    }

    /**
     * Gets the node with the given name.
     * 
     * @param name
     *            - the family of names of the node - an array of names of
     *            subnodes till the name of given node
     * @return DBNode whose name was passed
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public DBNode getNode(final String[] name) throws IOException {
        if (name == null) {
            throw new NullPointerException("Node name is null");
        }
        if (name.length == 0) {
            // The root has no DBNode.
            throw new IllegalArgumentException("Node name is empty");
        }
        return db.getNode(root, name);
    }

    /**
     * Tells whether this DB is critical
     * 
     * @return true if the DB is critical, false otherwise
     */
    public boolean isCritical() {
        return db.critical;
    }

    /**
     * Tells whether this DB is closed
     * 
     * @return true if the DB is closed or false otherwise
     */
    public boolean isClosed() {
        return db.closed;
    }

    /**
     * Locks access to the Database instance. Every successfull lock MUST be
     * followed by unlock() from the same Thread. Useful when it is necessary to
     * load/store several objects from one DB in an atomic manner.
     */
    public void lock() {
        db.lock();
    }

    /**
     * Unlocks the Database. Allows other functions and threads to access the
     * dB.
     */
    public void unlock() {
        db.unlock();
    }

    /**
     * Tells the Database to perform save of all data modifications by instantly
     * performing backup and index storing to the external file. Like the
     * DBManager.save() method, this one may block the db in cases of large
     * amount of data.
     */
    public void save() {
        // The whole save runs under the db lock.
        boolean locked = db.lock();
        try {
            db.timer(3);
        } finally {
            if (locked) {
                db.unlock();
            }
        }
    }

    /**
     * Sets the period for every auto backup.
     * 
     * @param period
     *            is the timer for automatic backup in milliseconds.
     */
    public void setAutoBackup(long period) {
        db.setAutoBackup(period);
    }

    /**
     * Getter method of the auto backup period
     * 
     * @return long
     */
    public long getAutoBackup() {
        return db.getAutoBackup();
    }

    /**
     * Checks if there was an error on loading the DB.
     * 
     * @return the load error state of the underlying database
     */
    public boolean hasLoadError() {
        return db.hasLoadError();
    }

    /**
     * User-called backup. The database is locked while the backup is stored,
     * to avoid modification during the backup.
     * 
     * @throws SecurityException
     */
    public void backup() throws SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "BACKUP");
        }
        // The timer step and backup run under one lock, so no write can land between them.
        boolean locked = db.lock();
        try {
            db.timer(1);
            db.backup();
        } finally {
            if (locked) {
                db.unlock();
            }
        }
    }

    /**
     * User-called backup to archived file: this method writes the files of the
     * db to the specified output stream. They can be restored by restore(...).
     * 
     * @throws SecurityException
     */
    public void backup(final OutputStream os) throws IOException, SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "BACKUP");
        }
        boolean locked = db.lock();
        try {
            db.timer(1);
            // The directory holding the index file is archived. Other exceptions are wrapped so
            // callers see only IOException.
            DBActivator.securityUtil.doPrivileged(this, PRIVILIGED_BACKUP, db.indexf.getParentFile(), os);
        } catch (Exception e) {
            LOGGER.error(String.format("Unexpected exception on db %s backup", root), e);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (locked) {
                db.unlock();
            }
        }
    }

    /**
     * User-called restore of data from archived file. In practice what happens
     * is the following:
     * 
     * -new tmp directory is created in dataFile for these purposes - the
     * stream is extracted to this tmp folder.
     * 
     * -current db is closed -restored data from db file and index file is
     * moved to the db folder. - intermediate files are deleted and db is
     * reopened
     * 
     * @throws SecurityException
     */
    public void restore(final InputStream is) throws IOException, SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "RESTORE");
        }
        boolean locked = db.lock();
        try {
            // The temporary directory is named after the current time in milliseconds, inside the
            // activator's data area.
            final File tmp = DBActivator.context.getDataFile(Long.toString(System.currentTimeMillis()));
            final File tmpIndex = new File(tmp, "index");
            final File tmpDb = new File(tmp, "db");
            // The argument order (directory, stream, index file, db file) must match the casts in
            // dispatchPrivileged.
            DBActivator.securityUtil.doPrivileged(this, PRIVILIGED_RESTORE, tmp, is, tmpIndex, tmpDb);
        } catch (Exception e) {
        	LOGGER.error(String.format("Unexpected exception on db %s restore", root), e);
        	throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (locked) {
                db.unlock();
            }
        }
    }

    /**
     * Gets the value of the node whose name sequence is passed
     * 
     * @param name
     *            - the Sequence of names of path segments
     * @return the value stored in the node or null for value missing.
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public Object getValue(final String[] name) throws IOException {
        if (name == null) {
            throw new NullPointerException("Node name is null");
        }
        if (name.length == 0) {
            return null;
        }
        return db.getValue(root, name);
    }

    /**
     * Gets the value of the node whose name sequence is passed into the given
     * byte array. Returns -1 for the root node.
     */
    public int getValue(final String[] name, final byte[] byteArray, int off, int length) throws IOException {
        if (name == null) {
            throw new NullPointerException("Node name is null");
        }
        if (name.length == 0) {
            return -1;
        }
        return db.getValue(root, name, byteArray, off, length);
    }

    /**
     * Gets value as double.
     */
    public double getDoubleValue(final String[] name) throws IOException {
        checkRoot(name);
        return db.getDoubleValue(root, name);
    }

    /**
     * Gets value as int.
     */
    public int getIntValue(final String[] name) throws IOException {
        checkRoot(name);
        return db.getIntValue(root, name);
    }

    /**
     * Gets value as long.
     */
    public long getLongValue(final String[] name) throws IOException {
        checkRoot(name);
        return db.getLongValue(root, name);
    }

    /**
     * Reads value into the given Externalizable, which must have been
     * previously instantiated.
     */
    public void getValue(final String[] name, final Externalizable value) throws IOException {
        checkRoot(name);
        if (value == null) {
            throw new IllegalArgumentException("The value parameter can't be null!");
        }
        db.getValue(root, name, value);
    }

    /**
     * Reads value into the given array of Externalizables; requires that all
     * objects passed have been previously instantiated.
     */

    public void getValue(final String[] name, final Externalizable[] value) throws IOException {
        checkRoot(name);
        if (value == null) {
            throw new IllegalArgumentException("The value parameter can't be null!");
        }
        for (int i = 0; i < value.length; ++i) {
            if (value[i] == null) {
                throw new IllegalArgumentException("The value parameter can't contain null elements!");
            }
        }
        db.getValue(root, name, value);
    }

    /**
     * Sets the value of the node whose name sequence is passed
     * 
     * @param name
     *            - the Sequence of names of path segments
     * @param val
     *            - the value to be stored in the node, must be of type which is
     *            specified by the type parameter
     * @param type
     *            - the type of the stored value
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public void setValue(final String[] name, final Object val, final byte type) throws IOException,
            SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "WRITE");
        }
        // Type codes above 20 are rejected before the name is checked.
        if (type > 20) {
            throw new IllegalArgumentException(NLS.fmt("Type not Supported: {0}", String.valueOf(type)));
        }
        checkRoot(name);
        db.setValue(root, name, val, type, null);

    }

    /**
     * Sets int value of the node whose name sequence is passed
     * 
     * @param name
     *            - the Sequence of names of path segments
     * @param value
     *            - int
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public void setValue(final String[] name, final int value) throws IOException, SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "WRITE");
        }
        checkRoot(name);
        db.setValue(root, name, value, null);
    }

    /**
     * Sets long value of the node whose name sequence is passed
     * 
     * @param name
     *            - the Sequence of names of path segments
     * @param value
     *            - long
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public void setValue(final String[] name, final long value) throws IOException, SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "WRITE");
        }
        checkRoot(name);
        db.setValue(root, name, value, null);
    }

    /**
     * Sets double value of the node whose name sequence is passed
     * 
     * @param name
     *            - the Sequence of names of path segments
     * @param value
     *            - double
     * @exception IOException
     *                if any error happens on index or data reading from a file
     */
    public void setValue(final String[] name, final double value) throws IOException, SecurityException {
        if (DBActivator.accessCheck && alias != null && madeWithAlias) {
            DBActivator.checkPermission(alias.substring(2), "WRITE");
        }
        checkRoot(name);
        db.setValue(root, name, value, null);
    }

    /**
     * Checks if roots get values which should not be so. In such cases an
     * exception is thrown if name is empty or null.
     * 
     * @param name
     * @throws IOException
     */
    private static final void checkRoot(final String[] name) throws IOException {
        if (name == null) {
            throw new NullPointerException("Node name is null");
        }
        if (name.length == 0) {
            throw new IOException("Root node cannot have value");
        }
    }

    /**
     * Closes the underlying database.
     */
    public void close() {
        db.close();
    }

    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
        // The assert runs only with assertions enabled. An unknown code otherwise does nothing and
        // returns null.
        assert (type == PRIVILIGED_BACKUP || type == PRIVILIGED_RESTORE);
        if (type == PRIVILIGED_BACKUP) {
            BackupUtil.addFiles((File) arg1, null, (OutputStream) arg2);
        } else if (type == PRIVILIGED_RESTORE) {
            try {
                // The archive is unpacked into the temporary directory, where the restore expects
                // "index" and "db" files.
                BackupUtil.extractFiles((File) arg1, null, (InputStream) arg2);
                // The db is closed before its files are replaced, then its fields are reset and it
                // is reopened with the same root, alias, critical and logging settings.
                db.close();
                db.restore((File) arg3, (File) arg4);
                db.initFields();
                db.initDB(DBActivator.context, db.root, db.alias, db.critical, db.useLog);
            } finally {
                ((File) arg3).delete();
                ((File) arg4).delete();
                ((File) arg1).delete();
            }
        }
        // The temporary files are removed in the finally block even if the restore fails. The
        // directory is deleted last, because File.delete only removes an empty directory.
        return null;
    }
    
    public void synchFileDescriptors() {
    	// This forwards to the db with true.
    	db.synchFD(true);
    }
}
