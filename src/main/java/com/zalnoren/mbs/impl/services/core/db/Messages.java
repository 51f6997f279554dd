/*
 * Holds the fixed English text used across the DB package for exception messages and log lines, as
 * public string constants read statically by the code that throws or logs. Some texts carry
 * positional slots such as {0} or {1}, which the code using them has to fill. InfoElement uses
 * several of them: its validity check turns a numeric code into one of these texts, and its
 * navigation methods use the closed-DB text directly.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * The Messages defines constants for all messages that are used
 * in logging and raising exceptions
 */
public final class Messages extends NLS {
    /**
     * Dotted name of a messages bundle that sits in the same package as this class.
     */
    public static final String BUNDLE_NAME =
        "com.zalnoren.mbs.impl.services.core.db.messages"; //$NON-NLS-1$

    public static final String LOCALE = "";

    /**
     * Positional slot {0} takes the alias that was looked up.
     */
    public static final String NO_DB_WITH_ALIAS = "No Custom DB with alias {0}";

    /**
     * Shown when InfoElement's validity check returns code 1: the node is deleted, or a lookup by
     * root and path could not resolve the whole path. assertValidNone puts "Node not valid :" in
     * front of this text in the IOException it throws.
     */
    public static final String NODE_DELETED_OR_NOT_CREATED = "The node does not exist in the DB. It has been deleted or not yet created.";

    public static final String ERROR_USING_TIMER = "Error using Timer";
    public static final String STORE_1B_INDEX = "[DB] Storing 1 bytes in index (del index block). eof: {1}";
    public static final String ROOT_CANT_HAVE_VALUE = "Root node cannot have value";
    public static final String VALUES_CAN_BE_NULL = "Value can be null only if type is DB.EMPTY!";
    public static final String TIME_DEFRAG = "[DB] Defragment time ";
    public static final String ERROR_OPEN_FILES = "Error opening files";
    /**
     * The fallback number is written into the literal text rather than passed in through a slot.
     */
    public static final String BAD_SAVETIME = "Wrong mbs.db.savetime format, using 3000";
    /**
     * Like BAD_SAVETIME, the fallback timeout is part of the literal text.
     */
    public static final String BAD_TRANSACTION_TIMEOUT = "Wrong mbs.db.transaction.timeout format, using 5000";
    /**
     * Four slots in order: the expected data length, the bytes read so far, the buffer count, and
     * the bytes still left after all buffers were read.
     */
    public static final String ERROR_READING_BIG_DATA = "Error while reading big data with length {0}, read {1} bytes, number of buffers is {2} - all buffers read and still {3} more bytes.";

    /**
     * Short form used by assertValidNone for validity code 4, when the DB is closed. The
     * navigation methods use ERROR_DB_CLOSED instead.
     */
    public static final String DB_CLOSED = "Closed";
    /**
     * Slots: {0} the DB, {1} the wait in seconds, {2} the current lock holder.
     */
    public static final String CANNOT_LOCK_DB = "Cannot acquire db {0} lock in {1} seconds, because its locked by {2}.";

    public static final String FAIL_CREATE_BKP = "Error creating backup";
    public static final String CANT_CREATE_ROOT = "Can't create root: {0}";
    /**
     * Same text as the prefix that assertValidNone writes as its own literal, so the two should
     * stay alike.
     */
    public static final String INVALID_NODE = "Node not valid :";
    public static final String NODE_FROM_FAILED_TR = "Node from failed transaction: {0}";
    /**
     * {0} is the expected type and {1} the type actually found.
     */
    public static final String NOT_EXPECTED_TYPE = "The node is not the expected type {0} but {1}";
    public static final String ERROR_GETTING_VALUE_INFOELEMENT = "Error while getting value for InfoElement {0}";
    public static final String BAD_TYPE = "Bad type: {0}";
    public static final String REG_DB_TOOK = "[DB Activator] Registering DB took";

    public static final String READ_FILES_TOOK = "[DBImpl] Reading files took";

    public static final String CONNECTOR_CLOSED = "Connector Closed!";
    public static final String FAIL_WRITE_INDEX = "Failed to write in index file";
    public static final String DOUBLED_NODE = "Doubled node: {0}";
    
    public static final String GET_SYSPROPS_TOOK = "[DBImpl] Getting system properties took";
    public static final String CREATE_LOG_TOOK = "[DBImpl] [BEGIN - create DBImpl] Creating Log instance took";
    
    public static final String MODIFIED = " modified:";
    public static final String STORE_30BS_INDEX = "[DB] Storing 30 bytes in index. eof: {0}";
    
    public static final String DUPLICATE_ALIAS = "Duplicate alias: {0}";
    
    public static final String ROOT = " BID: ";
    public static final String FAIL_REMOVE_INFO_ON_COMMIN = "Failed to remove info on commit.";
    public static final String NODE_NOT_EXIST = "The node doesn't exist";
    
    public static final String ERROR_SAVE = "Save Error ";
    public static final String BAD_MAXL = "Bad maxL value";
    
    public static final String NULL_ELEMENT = "The value parameter can't contain null elements!";
    
    public static final String CHECK_FILE_EXISTS_TOOK = "[DBImpl] Checking file existent took";
    
    /**
     * InfoElement.getValue(Externalizable) throws this as an IllegalArgumentException when it is
     * given a null target. The validity check runs first, so an invalid node reports its validity
     * error before this one.
     */
    public static final String NULL_VAL = "The value parameter can't be null!";
    public static final String INTERRUPTED_TRANSACTION = "Transaction interrupted";
    public static final String EMPTY_NODE = "Node Is Empty";
    
    public static final String ADDING_SERVICELISTENER_CONNECTOR_SERVICE = "[DBImpl] Adding ServiceListener for ConnectorService service took";
    public static final String OPEN_FILE_TOOK = "[DBImpl] Opening files took";
    public static final String EMPTY_NODE_NAME = "Node name is empty";
    public static final String NULL_NODE_NAME = "Node name is null";
    public static final String ERROR_DEFRAG = "Defragment error ";
    public static final String CANT_CLOSE_FILE_IN_USE = "Custom DB is still in use. Can't be deleted.";
    public static final String FAIL_STORE_IN_ERRORS_DIR = "Error storing files in errors dir {0} ";
    public static final String ERROR_WRITING_EXTERNALIZABLE = "Error while writing externalizable object";
    
    public static final String SYNCH_ERROR = "[DB] Unable to get a FileDescriptor for one of the DB files. The explicit DB synchronization may not work and an eventual system crash may cause data loss.";
    public static final String FAIL_REMOVE_OLD_BPK = "Error deleting old backup file {0}";
    /**
     * Thrown as an IOException by next, firstChild, parent and find when the node is not valid and
     * the DB is closed. When the DB is still open, next, firstChild and find return null instead,
     * and parent goes on to look the node up.
     */
    public static final String ERROR_DB_CLOSED = "DB Closed.";
    public static final String UNABLE_TO_EXECUTE_OP = "The DB is not able to execute this operation!";
    public static final String FAIL_BACKUP_RESTORE = "Error restoring backup files {0}, {1}";
    public static final String NO_BACKUPS = "No more backup files found!";
    public static final String CREATE_LIST_TOOK = "[DBImpl] Creating list took";
    public static final String ROOT_LOCKED = "[DB {0}] locked. Thread: {1}";
    public static final String DONE_FOR = "[DB] done for {0}";
    public static final String ERROR_CLOSE = "Error closing file ";
    public static final String NOT_INT = "Node Is Not Integer";
    public static final String ERROR_READING_FILES = "Error reading db files ";
    public static final String UNSUPPORTED_TYPE = "Type not Supported: {0}";
    public static final String ALL_STORED = "[DB] All stored ";
    /**
     * Slot order follows InfoElement's id, parent, indexAddr and address fields.
     */
    public static final String BAD_INFO_NAME = "Bad info name: id={0}, parent={1}, indexAddr={2}, address={3}";
    public static final String NOT_DOUBLE = "Node Is Not Double";
    public static final String ADD_FWLISTENER_TOOK = "[DBImpl] Add FrameworkListener took:";
    public static final String NODE_IS_EXTERN = "Node Is Externalizable";
    public static final String FAIL_CREATE_BKP_DIR = "Can't create backup dir {0}";
    public static final String DEFRAG_FAIL_DELETE_TEMP = "[DB] Can't defragment DB: tmp files can't be deleted";
    public static final String STARTING_MAIN_DB = "[DB] Starting Main DB";
    public static final String NO_SUCH_NODE = "No Such Node";
    public static final String START_STORING = "[DB] Start storing {0} bytes";
    public static final String DB_FILE_MISSING = "DB files missing!";
    public static final String ERROR_SYNC = "[DB] The explicit DB synchronization failed. The reason can be either because the system does not support this feature or because the system cannot guarantee that all the buffers have been synchronized with physical media. The further explicit synchronization will be disabled.";
    public static final String DB_CREATED_FOR = "[DBImpl] [END - create DBImpl] DBImpl created for: ";
    public static final String LOG_PREFIX_MAIN = "[DB main] ";
    public static final String DB_UNLOCKED = "[DB] Unlocked.";
    public static final String GETTING_CONNECTOR_SERVICE_TOOK = "[DBImpl] Getting ConnectorService service took";
    public static final String GET_INDEX_FILE_TOOK = "[DBImpl] Get the index data file took";
    public static final String FAIL_REMOVE_DB_FILES = "Can't delete db files";
    public static final String DEFRAG_FAIL = "[DB] Can't defragment DB: IO error while copying data from temporary files";
    public static final String END_START = "[DB Activator] [END - start method] DBActivator.start() method executed for: ";
    public static final String LOAD_BACKUP = "Loading backup files {0} : {1}";
    public static final String TIME_WRITE = "[DB] Write time ";
    public static final String DB_SAVE_TIME_SET_TO = "[DBImpl] DB save time set to: {0}";
    public static final String CANT_OPEN_FILE = "Can't open data file {0} ";
    /**
     * Matches validity code 2: a transaction is active and the node's modified flag is 2, meaning
     * it was deleted in that transaction.
     */
    public static final String NODE_DELETED_IN_CURRENT_TRANSACION = "The node has been deleted in the current transaction.";
    public static final String NOT_LONG = "Node Is Not Long";
    public static final String CHECK_DEFRAG_TOOK = "[DBImpl] Checking for defragmentation and creating thread if needed took";
    public static final String ERROR_CLOSE_MAIN = "[DB] Prevented attempt to close the main DB instance!";
    /**
     * {0} is the wait in seconds and {1} the current holder, in the same order as CANNOT_LOCK_DB
     * without the DB slot.
     */
    public static final String CANNOT_LOCK_BUFFER = "Cannot acquire buffer lock in {0} seconds, because its locked by {1}.";
    public static final String IO_ERROR = "IO Error";
    public static final String DEFRAG_EXC = "[DB] Unexpected exception in defragment";
    public static final String BEGIN_START = "[DB Activator] [BEGIN - start method] Creating Log instance took";
    public static final String LOG_PREFIX_ALIAS = "[DB {0}] ";
    public static final String CANT_DELETE_FILE = "The file could not be deleted from the list!";
    public static final String DBIMPL_CREATED_FOR = "[DBImpl] [END - create DBImpl] DBImpl created for: {0}";
    public static final String ERROR_REACHED_DB_MAX = "DB max reached";
    /**
     * The property name is wrapped in escaped double quotes, so the quotes show in the message.
     */
    public static final String WRONG_VALUE_PROPERTY_BUFFER_SIZE = "Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.";
    public static final String STARTING_EMPTY_DB = "Starting with empty db ...";
    public static final String NO_PARENT = "The parent node doesn't exist!";
    /**
     * Tells a caller that only the thread that owns the lock may release it.
     */
    public static final String ILLEGAL_LOCK_USAGE = "Illegal Lock Usage : Only the lock owner thread can unlock the DB!";
    public static final String FAIL_CREATE_ERRORS_DIR = "Can't create errors dir {0}";
    public static final String STORE_DATA = "[DB] Storing {0} bytes in data. eof: {1}";
    public static final String ERROR_GETTING_CONNECTOR = "Error Getting Connector {0}";
    public static final String CANT_MOVE_ROOT = "Can't move root";
    public static final String TIME_STORE = "[DB] Store time ";
    public static final String REG_DBMAN_TOOK = "[DB Activator] Registering DBManager took";
    public static final String GET_DATA_FILE_TOOK = "[DBImpl] Get the db data file took";
    public static final String FILE_ALREADY_MAPPED = "File {0} is already mapped to alias, can't be mapped to another. ";
    /**
     * Matches validity code 3: the node's modified flag is 1, meaning it was created in a
     * transaction, but the current call is not inside an active transaction.
     */
    public static final String NODE_CREATED_IN_ANOTHER_TRANSACTION = "The node has been created in another transaction in process.";
    
    /**
     * The private constructor stops anyone from creating an instance; every member is a static
     * constant.
     */
    private Messages() {
        // do not instantiate
    }

}
