package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * This class realizes the node in DB.
 */
class InfoElement implements DBNode {
	protected int id, parent;
	protected InfoElement first, next;
	protected int itype;
	protected short nameL;
	protected String name;
	protected long address, indexAddr;
	protected int length = 0;
	protected long pid = -1;
	protected int modified = 0; // 1 - the node is created in a transaction,
								// 2 - the node is deleted in a transaction.
	public InfoElement originalInfo = null;
	DBImpl db;

	String root; // the name of the DB root
	String[] path; // the path to the node
	int defragmentCounter;

	boolean deleted = false;

	public int dataOff = -1, indexOff, dataIndex, indexIndex, dataIteration, indexIteration;
	RuntimeException debugException;

	/**
	 * DB status constant. The DB is not open.
	 */
	private static final byte DB_CLOSED = 4;
	/**
	 * The node is valid.
	 */
	static final byte NODE_VALID = 0;
	/**
	 * The node has been deleted or does not exist yet in the DB.
	 */
	private static final byte NODE_DELETED_OR_NOT_CREATED = 1;
	/**
	 * The node has been deleted in the current transaction.
	 */
	private static final byte NODE_DELETED_IN_CURRENT_TRANSACION = 2;
	/**
	 * The node has been created in another transaction in process.
	 */
	private static final byte NODE_CREATED_IN_ANOTHER_TRANSACTION = 3;

	public InfoElement(int id, int parent, DBImpl db) {
		if (db.debug) {
			debugException = new RuntimeException("InfoElement/3");
		}

		this.id = id;
		this.parent = parent;
		this.db = db;

		defragmentCounter = db.defragmentCounter;
		pid = db.currentTransactionPid;
		// the node has been created in transaction
		if (db.isInTransaction == 1) {
			modified = 1;
			db.modifiedInfos.add(this);
		}
	}

	public InfoElement(int id, int parent, int type, String name, DBImpl db) {
		if (db.debug) {
			debugException = new RuntimeException("InfoElement/5");
		}

		this.id = id;
		this.parent = parent;
		this.itype = type;
		this.name = name;
		this.db = db;

		defragmentCounter = db.defragmentCounter;

		pid = db.currentTransactionPid;
		// the node has been created in transaction
		if (db.isInTransaction == 1) {
			modified = 1;
			db.modifiedInfos.add(this);
		}
	}

	/**
	 * Builds a placeholder for a node known only by path. It is marked deleted with parent -1 and
	 * type 0, and unlike the other constructors it is never registered in modifiedInfos.
	 */
	InfoElement(int id, String root, String[] name, DBImpl db) {
		if (db.debug) {
			debugException = new RuntimeException("InfoElement/4");
		}

		this.id = id;
		itype = 0;
		this.name = name[name.length - 1];
		setPath(root, name, 0, false);
		parent = -1;
		deleted = true;
		this.db = db;
		defragmentCounter = db.defragmentCounter;
		pid = db.currentTransactionPid;
	}

	public String getName() {
		return name;
	}

	public DBNode next() throws IOException {
		InfoElement info;
		db.joinTransaction(false, false); // can throw exception none closed
		if (!isValid()) {
			if (db.closed) {
				throw new IOException(Messages.ERROR_DB_CLOSED);
			}

			return null;
		}
		// Invalid siblings are skipped, so a null result means no valid sibling follows.
		for (info = next; info != null && !info.isValid(); info = info.next) {
			// do nothing
		}
		if (info != null) {
			info.setPath(root, path, 0, true);
		}
		return info;
	}

	public DBNode firstChild() throws IOException {
		InfoElement info;
		db.joinTransaction(false, false); // can throw exception none closed
		if (!isValid()) {
			if (db.closed) {
				throw new IOException(Messages.ERROR_DB_CLOSED);
			}

			return null;
		}
		for (info = first; info != null && !info.isValid(); info = info.next) {
			// do nothing
		}
		if (info != null) {
			info.setPath(root, path, 1, false);
		}
		return info;
	}

	public DBNode parent() throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed

		if (!isValid() && db.closed) {
			throw new IOException(Messages.ERROR_DB_CLOSED);
		}
		// The cached parent may be invalid, so its originalInfo is tried next. Only then is the
		// parent looked up again by path.
		InfoElement parent = (InfoElement) db.infos.get(this.parent);
		if (parent != null && !parent.isValid()) {
			parent = parent.originalInfo;
			if (parent != null && !parent.isValid()) {
				parent = null;
			}
		}
		if (parent == null) {
			boolean locked = db.lock();
			try {
				int[] c = {0};
				String[] parentpath = getParentPath();
				if (parentpath == null) {
					return null;
				}
				parent = db.find(root, parentpath, c);

				// A missing parent path yields a deleted placeholder with a fresh id rather than
				// null, so values can still be set on it.
				if (c[0] != parentpath.length && parentpath[c[0]] != null) {
					// this info does not exists
					parent = new InfoElement(db.newID++, root, parentpath, db);
				} else if (parent == null) {
					return null;
				} else {
					this.parent = parent.id;
					parent.path = parentpath;
					parent.root = root;
				}
				return parent;

			} finally {
				if (locked) {
					db.unlock();
				}
			}
		}
		parent.setPath(root, path, -1, false);
		return parent;
	}

	public Object getValue() throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed
		assertValidNone(getValidityCode(true)); // can throw exception
		// A type of 0 marks a node without a value, so null is returned here and -1 for the
		// byte-array read.
		return itype == 0 ? null : db.getValue(this);
	}

	public int getIntValue() throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed
		assertValidNone(getValidityCode(true)); // can throw exception
		return db.getIntValue(this);
	}

	public long getLongValue() throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed
		assertValidNone(getValidityCode(true)); // can throw exception
		return db.getLongValue(this);
	}

	public double getDoubleValue() throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed
		assertValidNone(getValidityCode(true)); // can throw exception
		return db.getDoubleValue(this);
	}

	public void getValue(Externalizable e) throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed
		assertValidNone(getValidityCode(true)); // can throw exception
		if (e == null) {
			throw new IllegalArgumentException("The value parameter can't be null!");
		}

		db.getValue(this, e);
	}

	public int getValue(byte[] bytes, int off, int len) throws IOException {
		db.joinTransaction(false, false); // can throw exception none closed
		assertValidNone(getValidityCode(true)); // can throw exception

		return itype == 0 ? -1 : db.getValue(this, bytes, off, len);
	}

	/**
	 * Inside a transaction the write goes to a copy made by copyInfo, not to this node. A deleted
	 * placeholder is written through root and path instead, which lets the DB place the node.
	 */
	public void setValue(Object value, int type) throws IOException {
		InfoElement info = this;
		if (!info.deleted) {
			if (db.isInTransaction == 1) {
				info = db.copyInfo(this, 0, null, parent);
			}
			if (value != null && value.getClass().isArray()) {
				// this line marks the value as an array.
				type = type | 1;
			}
			// The value passes through a field on db, so it is cleared afterwards even if the
			// write fails.
			try {
				db.val = value;
				db.write(info, type, false);
			} finally {
				db.val = null;
			}
		} else {
			db.setValue(root, path, value, (byte) type, info);
		}
	}

	public void setValue(int value) throws IOException {
		InfoElement info = this;
		if (!info.deleted) {
			if (db.isInTransaction == 1) {
				info = db.copyInfo(this, 0, null, parent);
			}
			try {
				db.i_val = value;
				db.write(info, 4, false);
			} finally {
				db.val = null;
			}
		} else {
			db.setValue(root, path, value, this);
		}
	}

	public void setValue(long value) throws IOException {
		InfoElement info = this;
		if (!info.deleted) {
			if (db.isInTransaction == 1) {
				info = db.copyInfo(this, 0, null, parent);
			}
			db.l_val = value;
			db.write(info, 8, false);
		} else {
			db.setValue(root, path, value, this);
		}
	}

	public void setValue(double value) throws IOException {
		InfoElement info = this;
		if (!info.deleted) {
			if (db.isInTransaction == 1) {
				info = db.copyInfo(this, 0, null, parent);
			}
			db.d_val = value;
			db.write(info, 18, false);
		} else {
			db.setValue(root, path, value, this);
		}
	}

	public byte getType() {
		if (deleted) {
			return 0;
		}

		// Bit 0 only marks an array value, as set in setValue, so it is masked off. For example,
		// itype 0x05 gives 0x04.
		return (byte) (itype & 0xfe);
	}

	public void delete() throws IOException {
		db.joinTransaction(false, true); // can throw exception only valid
		assertValidNone(getValidityCode(true)); // can throw exception

		boolean b_locked = false;
		try {
			// The baos lock waits for a running transaction. db.modify always runs, even when
			// removal fails.
			if (db.baos != null) {
				db.baos.lock(); // waits while a transaction works on the DB
				b_locked = true;
			}
			db.removeInfo(this, true);
		} finally {
			if (b_locked) {
				db.baos.unlock();
			}
			db.modify();
		}
	}

	/**
	 * Removes every sibling from the parent's first child up to, but not including, this node. If
	 * this node is not in the list, all siblings are removed.
	 */
	public void deleteAllBefore() throws IOException {
		db.joinTransaction(false, true); // can throw exception only valid
		assertValidNone(getValidityCode(true)); // can throw exception
		boolean b_locked = false;
		try {
			if (db.baos != null) {
				db.baos.lock(); // waits while a transaction works on the DB
				b_locked = true;
			}
			InfoElement nextToDelete;
			InfoElement pinfo = (InfoElement) db.infos.get(parent);
			for (InfoElement info = pinfo.first; info != this && info != null;) {
				// The link is read before removeInfo runs, so the walk does not depend on the
				// removed node's next field.
				nextToDelete = info.next;
				db.removeInfo(info, true);
				info = nextToDelete;
			}
		} finally {
			if (b_locked) {
				db.baos.unlock();
			}
			db.modify();
		}
	}

	public boolean isValid() {
		return getValidityCode(true) == NODE_VALID;
	}

	/**
	 * If the DB is closed DB_CLOSED is returned. If the node is deleted or not
	 * created by the moment then NODE_DELETED_OR_NOT_CREATED is returned. If the node has been deleted in current
	 * transcation then NODE_DELETED_IN_CURRENT_TRANSACION is returned. If the node has been created in a transaction
	 * that is not joined then NODE_CREATED_IN_ANOTHER_TRANSACTION is returned. If all previous checks succeeded then
	 * NODE_VALID is returned.
	 * 
	 * @return one of the NODE constants- NODE_VALID, NODE_CREATED_IN_ANOTHER_TRANSACTION,
	 *         NODE_DELETED_IN_CURRENT_TRANSACION, NODE_DELETED_OR_NOT_CREATED or DB_CLOSED if the DB is closed.
	 */
	byte getValidityCode(boolean find) {
		if (db.closed) {
			return DB_CLOSED;
		}

		// A deleted placeholder, or a node older than the last defragmentation, has stale
		// addresses. It is found again by root and path and refreshed in place. With find false
		// this is only logged and the node counts as deleted.
		if (deleted || db.defragmentCounter > defragmentCounter) {
			if (!find) {
				DBImpl.log.warning("[DB] Problem in getValidityCode", new Exception());
				return NODE_DELETED_OR_NOT_CREATED;
			}

			boolean locked = db.lock();
			try {
				int[] c = {0};
				InfoElement newInfo = db.find(root, path, c);
				// find reports in c[0] how many path elements it matched. A shorter match on a
				// non-null element means the node is not in the DB.
				if (c[0] != path.length && path[c[0]] != null) {
					return NODE_DELETED_OR_NOT_CREATED;
				}

				reinit(newInfo);
			} finally {
				if (locked) {
					db.unlock();
				}
			}
		}
		boolean b_transaction = (db.isInTransaction == 1) && db.getTransaction() != null;

		byte validationCode;
		// A deletion is visible only inside the joined transaction. A creation is invisible
		// outside any transaction.
		if (b_transaction && modified == 2) {
			validationCode = NODE_DELETED_IN_CURRENT_TRANSACION;
		} else if (!b_transaction && modified == 1) {
			validationCode = NODE_CREATED_IN_ANOTHER_TRANSACTION;
		} else {
			validationCode = NODE_VALID;
		}

		return validationCode;
	}

	/**
	 * Throws an IOException unless b == NODE_VALID.
	 * 
	 * @param b the validity code
	 * @throws IOException
	 */
	private static void assertValidNone(byte b) throws IOException {
		String errorMsg;
		switch (b) {
		case NODE_CREATED_IN_ANOTHER_TRANSACTION:
			errorMsg = Messages.NODE_CREATED_IN_ANOTHER_TRANSACTION;
			break;
		case NODE_DELETED_IN_CURRENT_TRANSACION:
			errorMsg = Messages.NODE_DELETED_IN_CURRENT_TRANSACION;
			break;
		case NODE_DELETED_OR_NOT_CREATED:
			errorMsg = Messages.NODE_DELETED_OR_NOT_CREATED;
			break;
		case DB_CLOSED:
			errorMsg = Messages.DB_CLOSED;
			break;
		default:
			return;
		}

		String message = Messages.INVALID_NODE + errorMsg;
		throw new IOException(message);
	}

	public DBNode find(String name) throws IOException {
		InfoElement info;
		db.joinTransaction(false, false); // can throw exception none closed

		if (!isValid()) {
			if (db.closed) {
				throw new IOException(Messages.ERROR_DB_CLOSED);
			}

			return null;
		}

		info = find0(name);
		if (info != null) {
			info.setPath(root, path, 1, false);
		}

		return info;
	}

	InfoElement find0(String name) {
		InfoElement info;
		for (info = first; info != null; info = info.next) {
			// Returns the first valid child with that name. Invalid children with the same name
			// are passed over.
			if (info.name.equals(name) && info.isValid()) {
				return info;
			}
		}
		return null;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final InfoElement other = (InfoElement) obj;
		// Nodes are equal when they share the DB and name and have children with the same names in
		// the same order, all valid. hashCode uses only the name, which keeps the two consistent.
		if (this.db != other.db || !name.equals(other.name)) {
			return false;
		}

		InfoElement info = first;
		InfoElement other_info = other.first;
		for (; info != null && other_info != null; info = info.next, other_info = other_info.next) {
			if (!info.name.equals(other_info.name) || !info.isValid() || !other_info.isValid()) {
				return false;
			}
		}

		if (info != null || other_info != null) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Copy the info from <code>info</code> but keeps the name.
	 * 
	 * @param info the node to copy from
	 */
	private void reinit(InfoElement info) {
		// Takes over location, links and the defragmentation counter from the found node. The type
		// is copied only when leaving the placeholder state.
		this.id = info.id;
		this.parent = info.parent;
		this.first = info.first;
		this.next = info.next;
		defragmentCounter = info.defragmentCounter;

		this.address = info.address;
		this.indexAddr = info.indexAddr;

		dataIteration = info.dataIteration;
		dataOff = info.dataOff;
		dataIndex = info.dataIndex;
		indexIteration = info.indexIteration;
		indexIndex = info.indexIndex;
		indexOff = info.indexOff;

		if (deleted) {
			this.itype = info.itype;
			deleted = false;
		}
	}

	/**
	 * @return the parent path of the node.
	 */
	private String[] getParentPath() {
		// An empty path means a top node, which has no parent path.
		if (path.length == 0) {
			return null;
		}
		String[] parent = new String[path.length - 1];
		System.arraycopy(path, 0, parent, 0, path.length - 1);
		return parent;
	}

	/**
	 * Sets the path only once, because a node that already has a root keeps its path. The modify
	 * argument gives the length change: +1 for a child, which appends its own name; -1 for the
	 * parent, which drops the last element; 0 with next set for a sibling, whose last element is
	 * replaced by its own name. For example, from {"a","b"} a child gets {"a","b",name}, the
	 * parent gets {"a"} and a sibling gets {"a",name}.
	 */
	void setPath(String root, String[] name, int modify, boolean next) {
		if (this.root != null) {
			return;
		}
		this.root = root;
		int size = name.length;
		int new_size = size + modify;
		path = new String[new_size];
		System.arraycopy(name, 0, path, 0, (new_size > size) ? size : new_size);

		if (modify > 0 || next) {
			path[new_size - 1] = this.name;
		}
	}

}
