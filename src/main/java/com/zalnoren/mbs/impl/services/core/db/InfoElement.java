package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * This class holds the information for an object (node) in the DB.
 */
class InfoElement implements DBNode {

    /* --------------------------------------------------------------------- */
    /* instance variables */

    /** The id of the element. */
    protected int id;

    /** The id of its parent. */
    protected int parent;

    /**
     * The first child of this component. This element has first!=null only if
     * type=0 (struct), but the same is not true vice versa.
     */
    protected InfoElement first;

    /** The next sibling of this component. */
    protected InfoElement next;

    /**
     * The type of the element (struct, byte, char, ... i.e. it should be one
     * of the POSSIBLE_TYPES constants from DBNode).
     */
    protected int itype;

    /**
     * Copied from the re-found element by reinit, together with address, when this handle is
     * resolved again after a defragment.
     */
    protected int nameL;

    /** The name of the element. */
    protected String name;

    /** The address for the data. */
    protected long address;
    
    protected long indexAddr;
    
    protected int length = 0;

    /**
     * Every constructor overwrites this with db.currentTransactionPid, so -1 only shows before
     * construction finishes.
     */
    protected long pid = -1;

    /**
     * 0 - not changed in a transaction
     * 1 - created in a transaction
     * 2 - deleted in a transaction
     */
    protected int modified = 0;

    /** Actual only for removed or modified in transaction infos */
    public InfoElement originalInfo = null;
    
    /** The owner db. */
    DBImpl db;

    /** The root the element belongs to. */
    String root;

    /** The path of the element from the root. */
    String[] path;
    
    /**
     * Snapshot of db.defragmentCounter taken at construction. Once the db counter grows past it,
     * getValidityCode treats this element as stale and looks it up again by root and path.
     */
    int defragmentCounter;
    
    /**
     * True for placeholders built by the path constructor, and cleared by reinit once the node is
     * found. While it is set, the setters go through db.setValue by root and path, and getType
     * reports 0.
     */
    boolean deleted = false;
    /**
     * Generational caching
     */
    public int dataOff = -1, indexOff;
    /**
     * Copied by reinit from the re-found element along with dataOff and indexOff.
     */
    public int dataIndex, indexIndex, dataIteration, indexIteration;

    /**
     * Created only when db.debug is set. Its stack trace records where this element was built, and
     * the message tells the constructors apart by argument count.
     */
    RuntimeException debugException;

    /* validity codes */
    private static final byte DB_CLOSED = 4;
    /**
     * The only code assertValidNone lets through; every other code becomes an IOException.
     */
    static final byte NODE_VALID = 0;
    private static final byte NODE_DELETED_OR_NOT_CREATED = 1;
    private static final byte NODE_DELETED_IN_CURRENT_TRANSACION = 2;
    private static final byte NODE_CREATED_IN_ANOTHER_TRANSACTION = 3;

    /*-----------------------------------------------------------------*/
    
    public InfoElement(int id, int parent, DBImpl db) {
        if (db.debug) {
            debugException = new RuntimeException("InfoElement/3");
        }
        this.id = id;
        this.parent = parent;
        this.db = db;
        // Taking the counter now means a later defragmentation marks this element stale.
        this.defragmentCounter = db.defragmentCounter;
        pid = db.currentTransactionPid;
        // An element created inside a transaction is marked created (1) and registered in
        // modifiedInfos. Outside a transaction modified stays 0.
        if (db.isInTransaction == 1) {
            modified = 1;
            db.modifiedInfos.add(this);
        }
    }

    /*-----------------------------------------------------------------*/
    public InfoElement(int id, int parent, int type, String name, DBImpl db) {
        if (db.debug) {
            debugException = new RuntimeException("InfoElement/5");
        }
        this.id = id;
        this.parent = parent;
        itype = type;
        this.name = name;
        this.db = db;
        this.defragmentCounter = db.defragmentCounter;
        pid = db.currentTransactionPid;
        if (db.isInTransaction == 1) {
            modified = 1;
            db.modifiedInfos.add(this);
        }
    }    
    
    /**
     * Constructor for not existing elements
     */
    InfoElement(int id, String root, String[] name, DBImpl db) {
        if (db.debug) {
            debugException = new RuntimeException("InfoElement/4");
        }
        this.id = id;
        this.itype = 0;
        // The node name is the last path segment, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.name = name[name.length - 1];
        // root is still null here, so setPath always applies. An offset of 0 copies the whole
        // path, e.g. {"a","b"} stays {"a","b"}.
        setPath(root, name,0, false);
        // parent -1 together with deleted=true makes the first validity check look the node up by
        // path and reinit it if it now exists. This constructor never registers the element in
        // modifiedInfos.
        this.parent = -1;
        this.deleted = true;
        this.db = db;
        this.defragmentCounter = db.defragmentCounter;
        this.pid = db.currentTransactionPid;
    }

    /**
     * Returns the name of the specified info. 
     * 
     * @return the name of the current info.
     * @see DBNode#getName
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the next sibling of the node.
     * 
     * @return the next sibling, or null if the node is the last child of its
     *         parent.
     * @see DBNode#next
     */
    public DBNode next() throws IOException {
        // Joining happens before the validity check because validity depends on the transaction
        // state.
        db.joinTransaction(false, false);
        // An invalid node throws only when the db is closed; otherwise it reports no sibling.
        if (!isValid()) {
            if (db.closed) {
                throw new IOException(Messages.ERROR_DB_CLOSED);
            }
            return null;
        }
        
        InfoElement info;
        // Siblings that are deleted, stale or hidden by the transaction state are skipped. isValid
        // may reinit a stale sibling on the way.
        for (info = this.next; info != null && !info.isValid(); info = info.next);

        if (info != null) {
            // A sibling keeps the parent prefix and swaps in its own name as the last segment,
            // e.g. {"a","b"} becomes {"a","c"}.
            info.setPath(this.root, this.path, 0, true);
        }

        return info;
    }

    /*-----------------------------------------------------------------*/
    /**
     * Returns the first valid child of the node.
     * 
     * @return a DBNode representing the first child of this node, or null.
     * 
     * @see DBNode#firstChild
     * 
     */
    public DBNode firstChild() throws IOException {
        db.joinTransaction(false, false);
        if (!isValid()) {
            if (db.closed) {
                throw new IOException(Messages.ERROR_DB_CLOSED);
            }
            return null;
        }
        InfoElement info;
        for (info = this.first; info != null && !info.isValid(); info = info.next);

        if (info != null) {
            // A child path is one segment longer, e.g. {"a"} becomes {"a","x"}.
            info.setPath(this.root, this.path, 1, false);
        }
        
        return info;
    }

    /*-----------------------------------------------------------------*/
    /**
     * Returns the parent node. If it is not loaded, it is looked up by the
     * parent path of this node.
     */
    public DBNode parent() throws IOException {
        db.joinTransaction(false, false);
        if (!isValid()) {
            if (db.closed) {
                throw new IOException(Messages.ERROR_DB_CLOSED);
            }
        }

        // Fast path through the loaded infos map, keyed by the parent id.
        InfoElement parent = (InfoElement) db.infos.get(this.parent);

        // An invalid parent falls back to originalInfo; if that is invalid too, the parent is
        // looked up by path.
        if (parent != null && !parent.isValid()) {
            parent = parent.originalInfo;
            if (parent != null && !parent.isValid()) {
                parent = null;
            }
        }
        if (parent == null) {
            // The lock covers both find and newID++. It is released only if lock() reports that it
            // acquired it.
            boolean locked = db.lock();
            try {
                // db.find writes into c[0] the index of the first path segment it could not match.
                int[] c = {0};
                String[] parentpath = getParentPath();
                
                if (parentpath == null) { // the current node is the root node!
                    return null;
                }
                parent = db.find(this.root, parentpath, c);
                // The parent path matched fully, so the found element's id is cached as
                // this.parent for the fast path next time.
                if (c[0] == parentpath.length
                    || parentpath[c[0]] == null) {
                    if (parent == null) {
                        return null;
                    }
                    this.parent = parent.id;
                    parent.path = parentpath; 
                    parent.root = this.root; 
                    return parent;
                }
                
                // Part of the parent path is missing, so a placeholder with a fresh id is
                // returned. It resolves itself once the node is created.
                parent = (new InfoElement(db.newID++, this.root, 
                    parentpath, db));
            } 
            finally {
                if (locked) {
                    db.unlock();
                }
            }
            
            return parent;
        } 
        else {
            // An offset of -1 drops the last segment, e.g. {"a","b"} becomes {"a"}.
            parent.setPath(this.root, this.path, -1, false);
            
            return parent;
        }
    }

    /*-----------------------------------------------------------------*/
    /**
     * Returns the value of this node, or null if the node is a struct.
     */
    public Object getValue() throws IOException {
        db.joinTransaction(false, false);
        assertValidNone(getValidityCode(true));
        // A struct (type 0) has no value, so null is returned without reading the db.
        return (itype == 0) ? null : db.getValue(this);
    }


    /* --------------------------------------------------------------------- */
    public int getIntValue() throws IOException {
        db.joinTransaction(false, false);
        assertValidNone(getValidityCode(true));
        // Unlike getValue(), a struct node is not short-circuited here.
        return db.getIntValue(this);        
    }
    
    /*-----------------------------------------------------------------*/
    public long getLongValue() throws IOException {
        db.joinTransaction(false, false);
        assertValidNone(getValidityCode(true));
        return db.getLongValue(this);
    }
    
    /*-----------------------------------------------------------------*/
    public double getDoubleValue() throws IOException {
        db.joinTransaction(false, false);
        assertValidNone(getValidityCode(true));
        return db.getDoubleValue(this);        
    }
    
    /*-----------------------------------------------------------------*/
    /**
     * @exception IllegalArgumentException
     *                if the value parameter is null.
     */
    public void getValue(Externalizable v) throws IOException {
        db.joinTransaction(false, false);
        assertValidNone(getValidityCode(true));
        // The validity check runs first, so an invalid node raises IOException even when v is
        // null.
        if (v == null) {
            throw new IllegalArgumentException(Messages.NULL_VAL);
        }
        db.getValue(this, v);
    }

    /*-----------------------------------------------------------------*/
    /**
     * Copies a fragment of the value of the parameter specified by this
     * reference to the <code>dst</code> byte array.
     * 
     * @param dst -
     *            the destination byte array, to which the parameter value
     *            will be copied.
     * @param off -
     *            the offset in the destination byte array.
     * @param len_or_max -
     *            the number of bytes to be copied to the destination byte
     *            array.
     * @return the number of bytes copied to the <code>dst</code> byte array,
     *         or -1 if the node is a struct.
     * @exception IOException
     *             is thrown if the I/O error occurs while reading the
     *             parameter value.
     * @see DBNode#getValue(byte[], int, int)
     */
    public int getValue(byte[] dst, int off, int len_or_max) throws
        IOException {
        db.joinTransaction(false, false);
        assertValidNone(getValidityCode(true));
        // A struct returns -1 without copying anything into dst.
        return (itype == 0) ? -1 : db.getValue(this, dst, off,
                                                len_or_max);
    }

    /*-----------------------------------------------------------------*/
    public void setValue(Object value, int type) throws IOException {
        InfoElement info = this;
        if (!info.deleted) {            
            if (db.isInTransaction == 1){
                // Inside a transaction the write goes to the element returned by db.copyInfo, not
                // to this one.
                info = info.db.copyInfo(info, 0, null, this.parent);
            }
            if (value != null && value.getClass().isArray()) {
                // The low bit of the type is the array flag that getType clears with 0xfe, e.g. 6
                // with an array value becomes 7.
                type |= 1;
            }
            try {
                // The value reaches db.write through the db.val field. The finally block clears it
                // even if the write throws, so the db does not keep the reference.
                db.val = value;
                db.write(info, type, false);
                db.modify();
            }
            finally {
                db.val = null;
            }
        }
        else {
            // A placeholder cannot be written in place; the db creates or locates the node by root
            // and path.
            db.setValue(root, path, value, (byte)type, info);
        }
    }

    /*-----------------------------------------------------------------*/
    public void setValue(int value) throws IOException {
        InfoElement info = this;

        if (!info.deleted) {
            if (db.isInTransaction == 1){
                info = info.db.copyInfo(info, 0, null, this.parent);
            }
            try {
                db.i_val = value;
                db.write(info, 4, false);
                db.modify();
            }
            finally {
                db.val = null;
            }
        }
        else {
            db.setValue(root, path, value, this);
        }
    }

    /*-----------------------------------------------------------------*/
    public void setValue(long value) throws IOException {
        InfoElement info = this;
        if (!info.deleted) {
            if (db.isInTransaction == 1){
                info = info.db.copyInfo(info, 0, null, this.parent);
            }
            db.l_val = value;
            db.write(info, 8, false);
            db.modify();
        } 
        else {
            db.setValue(root, path, value, this);
        }
    }
    
    /*-----------------------------------------------------------------*/
    public void setValue(double value) throws IOException{
        InfoElement info = this;

        if (!info.deleted) {
            if (db.isInTransaction == 1){
                info = info.db.copyInfo(info, 0, null, this.parent);
            }
            db.d_val = value;
            db.write(info, 18, false);
            db.modify();
        }
        else {
            db.setValue(root, path, value, this);
        }
    }

    /*-----------------------------------------------------------------*/
    public byte getType() {
        // A placeholder reports type 0, the struct type.
        if (deleted) {
            return 0;
        }
        // clear the array flag
        return (byte) (itype & 0xfe);
    }
    
    /*-----------------------------------------------------------------*/
    public void delete() throws IOException {
        // Unlike the read paths, deletes join with the second flag set to true.
        db.joinTransaction(false, true);
        assertValidNone(getValidityCode(true));
        
        boolean bLocked = false;
        
        try {
            // baos is locked only if present, and bLocked makes sure only a lock actually taken is
            // released.
            if(db.baos != null) {
                db.baos.lock();
                bLocked = true;
            }
            
            db.removeInfo(this, true);
            
        } finally {
            if(bLocked) {
                db.baos.unlock();
            }
            
            // modify() runs in finally, so it also runs when removeInfo throws.
            db.modify();
        }
    }

    /*-----------------------------------------------------------------*/
    public void deleteAllBefore() throws IOException {
        db.joinTransaction(false, true);
        assertValidNone(getValidityCode(true));
        
        boolean b_locked = false;
        
        try {
            if(db.baos != null) {
                db.baos.lock();
                b_locked = true;
            }
            
            // Walks from the parent's first child up to this element and removes each earlier
            // sibling. If this element is not in the parent's list, every child is removed.
            InfoElement pinfo = (InfoElement) db.infos.get(this.parent),
                        info = pinfo.first, nextToDelete;
            
            while (info != this && info != null) {
                // The link is read before removal so the walk carries on from the saved sibling.
                nextToDelete = info.next;
                db.removeInfo(info, true);
                info = nextToDelete;
            }
        } finally {
            if(b_locked) {
                db.baos.unlock();
            }
            
            db.modify();
        }
    }

    /*-----------------------------------------------------------------*/
    public boolean isValid(){
        return getValidityCode(true) == NODE_VALID;
    }

    /* -------------------------------------------------------------------- */
    /**
     * 
     * @param find:
     *            if a new info must be searched when this node is deleted.
     *            Otherwise return immediately if this info is deleted.
     * @return The validity code
     */
    byte getValidityCode(boolean find) {
        // Checked first, so a closed db never triggers a lookup.
        if (db.closed) {
            return DB_CLOSED;
        }
        
        // Placeholders and elements that predate a defragmentation must be re-resolved by path
        // before use.
        if(deleted || db.defragmentCounter > defragmentCounter) {
            // Without find, a warning is logged with a stack trace and no lookup is done. isValid
            // always passes true.
            if(!find) {
                DBImpl.log.warning(
                    "[DB] Problem in getValidityCode",
                    new Exception());
                return NODE_DELETED_OR_NOT_CREATED;
            }

            boolean locked = db.lock();
    
            try {
                int c[] = {0};
                InfoElement newInfo = db.find(root, path, c);
                
                // The path did not match fully, so the node does not exist yet or has been
                // removed.
                if (c[0] != path.length && path[c[0]] != null) {
                    return NODE_DELETED_OR_NOT_CREATED;
                }
                // The location is copied into this object, so handles callers already hold keep
                // working.
                reinit(newInfo);
            } finally {
                if (locked) {
                    db.unlock();
                }
            }
            
        }
        // A transaction counts only when the flag is 1 and a transaction object exists.
        boolean transaction = db.isInTransaction == 1 && db.getTransaction() != null;
        // Removed in the running transaction: hidden from it until the transaction ends.
        if (transaction && modified == 2) {
            return NODE_DELETED_IN_CURRENT_TRANSACION;
        }
        // Created inside a transaction: invisible to code outside that transaction.
        if (!transaction && modified == 1) {
            return NODE_CREATED_IN_ANOTHER_TRANSACTION;
        }
        
        return NODE_VALID;
    }

    /* -------------------------------------------------------------------- */
    private static void assertValidNone(byte code) throws IOException {
        String message;
        switch (code) {
        case NODE_DELETED_OR_NOT_CREATED:
            message = Messages.NODE_DELETED_OR_NOT_CREATED;
            break;
        case NODE_DELETED_IN_CURRENT_TRANSACION:
            message = Messages.NODE_DELETED_IN_CURRENT_TRANSACION;
            break;
        case NODE_CREATED_IN_ANOTHER_TRANSACTION:
            message = Messages.NODE_CREATED_IN_ANOTHER_TRANSACTION;
            break;
        case DB_CLOSED:
            message = Messages.DB_CLOSED;
            break;
        default:
            return;
        }
        // Same prefix as Messages.INVALID_NODE.
        throw new IOException("Node not valid :" + message);
    }

    /*-----------------------------------------------------------------*/
    /** Finds an element with the specified name */
    public DBNode find(String name) throws IOException {

        db.joinTransaction(false, false);
        if (!isValid()) {
            if (db.closed) {
                throw new IOException(
                    Messages.ERROR_DB_CLOSED);
            }
            return null;
        }

        InfoElement info = find0(name);
        if (info != null) {
            info.setPath(this.root, this.path, 1, false);
        }
        return info;
    }

    /*-----------------------------------------------------------------*/
    InfoElement find0(String name) {
        // does not join the transaction; callers are expected to do so
        for (InfoElement info = first; info != null; info = info.next) {
            // The name is compared before isValid, so a path lookup can only happen on a name
            // match. Every child name must be non-null.
            if (info.name.equals(name) && info.isValid()) {
                return info;
            }
        }
        return null;
    }

    /*-----------------------------------------------------------------*/
    public boolean equals(Object obj) {
        // Identity is checked first, so an element always equals itself, even when it has invalid
        // children.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InfoElement other = (InfoElement) obj;
        // Equal means same db, same name, and the same child names in the same order. Any invalid
        // child on either side makes the result false.
        if (db != other.db || !name.equals(other.name)) {
            return false;
        }
        InfoElement info = first, otherInfo = other.first;
        while (info != null && otherInfo != null) {
            if (!info.name.equals(otherInfo.name) || 
                !info.isValid() || !otherInfo.isValid()) {
                return false;
            }
            info = info.next;
            otherInfo = otherInfo.next;
        }
        return info == null && otherInfo == null;
    }

    /*-----------------------------------------------------------------*/
    public int hashCode() {
        // Hashing only the name is consistent with equals, which requires equal names.
        return name.hashCode();
    }

    /*-----------------------------------------------------------------*/
    private void reinit(InfoElement info) {
        // name, root, path, modified and pid are not copied and keep this handle's own values.
        this.id = info.id;
        this.parent = info.parent;
        this.first = info.first;
        this.next = info.next;
        this.defragmentCounter = info.defragmentCounter;
        this.address = info.address;
        this.indexAddr = info.indexAddr;
        this.dataIteration = info.dataIteration;
        this.dataOff = info.dataOff;
        this.dataIndex = info.dataIndex;
        this.indexIteration = info.indexIteration;
        this.indexIndex = info.indexIndex;
        this.indexOff = info.indexOff;
        // Only a placeholder takes over the found type and becomes a live node.
        if(deleted) {
            this.itype = info.itype;
            deleted = false;
        }
    }

    /*-----------------------------------------------------------------*/
    /** returns a new path with parent elements of the current element */
    private String[] getParentPath() {
        // An empty path is the root, which has no parent. Otherwise, e.g., {"a","b"} gives {"a"}.
        if (path.length == 0) {
            return null;
        }
        String parent[] = new String[path.length - 1];
        System.arraycopy(path, 0, parent, 0, path.length - 1);
        return parent;
    }
    
    /* -------------------------------------------------------------------- */
    /**
     * Sets the root and the path of this node from the path of a related
     * node, unless the root is already set.
     * 
     * @param root - the root of the node
     * @param path - path of the related node
     * @param parent - number of elements to add to or remove from the path
     * @param next - if this node is a sibling of the related node
     */
    void setPath(String root, String[] path, int parent, boolean next) {
        // The root and path are set once; later calls keep the first result.
        if(this.root != null) {
            return;
        }
        this.root = root;
        int size = path.length;
        int newSize = size + parent;
        this.path = new String[newSize];
        // Copies at most the shorter of the two lengths, e.g. size 2 with parent=1 copies 2
        // segments into an array of 3.
        System.arraycopy(path, 0, this.path, 0, newSize > size ? size : newSize);
        // When the path is extended, or for a sibling, the last slot takes this node's own name.
        if(parent > 0 || next) {
            this.path[newSize - 1] = name;
        }
    }

}
