/*
 * Adapts a DBImpl to the DB interface by passing each node call on with this wrapper's root
 * prefix, after first handling null and empty names locally. Save and backup take the db lock,
 * call db.timer with a code, then do their work, and unlock in finally. Stream backup and restore
 * go through the security util's doPrivileged, which calls back into dispatchPrivileged with one
 * of two type codes plus files and streams as arguments. Restore closes the db, extracts the
 * stream into a data directory named by the current time, rebuilds the db from the index and db
 * files there, and then deletes those files.
 */
package com.zalnoren.mbs.impl.services.db;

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

/**
 * Wraps a DBImpl, optionally scoping all node names under a root alias.
 */
class DBWrapper implements DB, PrivilegedDispatcher {
	/**
	 * Codes passed to doPrivileged and matched again in dispatchPrivileged, so the two values must
	 * stay distinct.
	 */
	private final static int PRIVILIGED_BACKUP = 1;
	private final static int PRIVILIGED_RESTORE = 2;
	
	final DBImpl db;
	File file;
	/**
	 * Prefix passed as the first argument to every db call; it is null when the wrapper is built
	 * with the one-argument constructor.
	 */
	private String root;
	String alias;
	int users;
	final static String[] EMPTY_STRING_ARRAY = new String[0];
	
	/**
	 * Only root is set here; the alias and file fields stay unset.
	 */
	public DBWrapper(DBImpl db, String alias) {
		this.db = db;
		root = alias;
	}
	
	/**
	 * The root becomes the decimal id, so id 42 scopes names under "42".
	 */
	public DBWrapper(DBImpl db, long id) {
		this(db, Long.toString(id));
	}
	
	/**
	 * Root stays null, and file takes the db's root.
	 */
	public DBWrapper(DBImpl db) {
		this.db = db;
		file = db.root;
	}
	
	public boolean isPresent(String[] name) throws IOException {
		// A null or empty name means the root itself, which is reported present without asking db.
		if (name == null || name.length == 0)
			return true;
		return db.isPresent(root, name);
	}
	
	public void delete(String[] name) throws IOException {
		db.delete(root, name);
	}
	
	public String[] list(String[] name, byte listWhat) throws IOException {
		// A null name is treated as the empty name.
		if (name == null)
			name = EMPTY_STRING_ARRAY;
		return db.list(root, name, listWhat);
	}
	
	public byte getType(String[] name) throws IOException {
		if (name == null)
			throw new NullPointerException("Node name is null");
		if (name.length == 0)
			return 0;
		return db.getType(root, name);
	}
	
	public boolean isArray(String[] name) throws IOException {
		if (name == null)
			throw new NullPointerException("Node name is null");
		if (name.length == 0)
			return false;
		return db.isArray(root, name);
	}
	
	public void move(String[] name, String[] newparent) throws IOException {
		if (name == null || newparent == null)
			throw new NullPointerException("Node name is null");
		// An empty target parent goes through moveToRoot, because move is only given a non-empty
		// parent.
		if (newparent.length == 0) {
			db.moveToRoot(root, name);
		} else {
			db.move(root, name, newparent);
		}
	}
	
	public DBNode getNode(String[] name) throws IOException {
		if (name == null)
			throw new NullPointerException("Node name is null");
		if (name.length == 0)
			throw new IllegalArgumentException("Node name is empty");
		return db.getNode(root, name);
	}
	
	public boolean isCritical() {
		return db.critical;
	}
	
	public boolean isClosed() {
		return db.closed;
	}
	
	public void lock() {
		db.lock();
	}
	
	public void unlock() {
		db.unlock();
	}
	
	public void save() {
		// The lock is held around timer(3) and released in finally even if the call throws.
		db.lock();
		try {
			db.timer(3);
		} finally {
			db.unlock();
		}
	}
	
	public void backup() {
		db.lock();
		try {
			db.timer(1);
			db.backup();
		} finally {
			db.unlock();
		}
	}
	
	public void backup(OutputStream os) throws IOException {
		db.lock();
		try {
			db.timer(1);
			// Reaches dispatchPrivileged as arg1, the index file's parent directory, and arg2, the
			// output stream.
			DBActivator.securityUtil.doPrivileged(this, PRIVILIGED_BACKUP,
					db.indexf.getParentFile(), os);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			db.unlock();
		}
	}
	
	public void restore(InputStream is) throws IOException {
		db.lock();
		try {
			// The db is closed before its files are replaced, and it is reopened only inside
			// dispatchPrivileged once the extraction succeeds.
			db.close();
			File tmp = DBActivator.context.getDataFile(Long
					.toString(System.currentTimeMillis()));
			File tmp_index = new File(tmp, "index");
			File tmp_db = new File(tmp, "db");
			DBActivator.securityUtil.doPrivileged(this, PRIVILIGED_RESTORE,
					tmp, is, tmp_index, tmp_db);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			db.unlock();
		}
	}
	
	public Object getValue(String[] name) throws IOException {
		if (name == null)
			throw new NullPointerException("Node name is null");
		if (name.length == 0)
			return null;
		return db.getValue(root, name);
	}
	
	public int getValue(String[] name, byte[] byteArray, int off, int length)
			throws IOException {
		if (name == null)
			throw new NullPointerException("Node name is null");
		if (name.length == 0)
			return -1;
		return db.getValue(root, name, byteArray, off, length);
	}
	
	public double getDoubleValue(String[] name) throws IOException {
		checkRoot(name);
		return db.getDoubleValue(root, name);
	}
	
	public int getIntValue(String[] name) throws IOException {
		checkRoot(name);
		return db.getIntValue(root, name);
	}
	
	public long getLongValue(String[] name) throws IOException {
		checkRoot(name);
		return db.getLongValue(root, name);
	}
	
	public void getValue(String[] name, Externalizable value)
			throws IOException {
		checkRoot(name);
		if (value == null) {
			throw new IllegalArgumentException(
					"The value parameter can't be null!");
		}
		db.getValue(root, name, value);
	}
	
	public void getValue(String[] name, Externalizable[] value)
			throws IOException {
		checkRoot(name);
		if (value == null) {
			throw new IllegalArgumentException(
					"The value parameter can't be null!");
		}
		for (int i = 0; i < value.length; i++) {
			if (value[i] == null) {
				throw new IllegalArgumentException(
						"The value parameter can't contain null elements!");
			}
		}
		db.getValue(root, name, value);
	}
	
	public void setValue(String[] name, Object val, byte type)
			throws IOException {
		// Types above 20 are rejected before the name is checked; negative byte values are not
		// caught here.
		if (type > 20) {
			throw new IllegalArgumentException(NLS.fmt(
					"Type not Supported: {0}", String.valueOf(type)));
		}
		checkRoot(name);
		db.setValue(root, name, val, type, null);
	}
	
	public void setValue(String[] name, int value) throws IOException {
		checkRoot(name);
		db.setValue(root, name, value, null);
	}
	
	public void setValue(String[] name, long value) throws IOException {
		checkRoot(name);
		db.setValue(root, name, value, null);
	}
	
	public void setValue(String[] name, double value) throws IOException {
		checkRoot(name);
		db.setValue(root, name, value, null);
	}
	
	/**
	 * Shared check for the typed getters and setters: the root can hold no value, so an empty name
	 * throws IOException here, while getValue instead returns null or -1.
	 */
	private final static void checkRoot(String[] name) throws IOException {
		if (name == null)
			throw new NullPointerException("Node name is null");
		if (name.length == 0)
			throw new IOException("Root node cannot have value");
	}
	
	public void close() {
		db.close();
	}
	
	public Object dispatchPrivileged(int type, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		// Asserts run only when enabled; without them an unknown type does nothing and returns
		// null.
		assert(type == PRIVILIGED_BACKUP || type == PRIVILIGED_RESTORE);
		if (type == PRIVILIGED_BACKUP) {
			BackupUtil.addFiles((File) arg1, null, (OutputStream) arg2);
		} else if (type == PRIVILIGED_RESTORE) {
			BackupUtil.extractFiles((File) arg1, null, (InputStream) arg2);
			// Rebuilds from arg3 (index) and arg4 (db), then reinitialises using the db's current
			// root, alias, critical and useLog. The two files are deleted before the directory
			// because File.delete fails on a non-empty directory.
			db.restore((File) arg3, (File) arg4);
			db.initFields();
			db.initDB(DBActivator.context, db.root, db.alias, db.critical,
					db.useLog);
			((File) arg3).delete();
			((File) arg4).delete();
			((File) arg1).delete();
		}
		// Both actions return null, so callers ignore the result of doPrivileged.
		return null;
	}
	
}
