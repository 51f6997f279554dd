/*
 * Stores a tree of named, typed values in two files. The index file holds an 8-byte header with
 * the pid of an unfinished transaction (or -1), followed by 30-byte entries; the data file holds
 * each node's name followed by its value. At construction the index is scanned to rebuild the
 * InfoElement tree and a sorted free-space list, and nodes from an interrupted transaction are
 * dropped, with backups tried when files are missing or unreadable. Writes take data space
 * first-fit and either go straight to the files or, in buffered mode, go into baos as records that
 * save later replays. Bits in modified drive timed saving and defragmentation, an owner-thread
 * lock guards the tree, and a pid queue serialises transactions.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/*
Block Types:

1 - Index entry
long indexAddress, followed by the 30 bytes of the entry:
byte tag, int id, int parent, long address, long pid, byte type, int length

2 - Data block
long address, int length, followed by the data

3 - Index delete
long indexAddress
*/
public class DBImpl implements TransactionResource,
                               TimerListener,
                               FrameworkListener,
                               Runnable {
    /**
     * Base file names; defragmentation appends "new" to them for its temporary files.
     */
    private String indexfName;
    private String datafName;
    File indexf;
    File dataf;
    private static final int LOG = 0;
    /**
     * Bit 2 of modified, set once the framework has reported STARTED; until then modify records
     * changes but schedules no save.
     */
    private static final int FW_CLEAN_RESTART = 2;
    /**
     * Handle of the index file; offset 0 holds the 8-byte transaction pid header and entries
     * follow from offset 8.
     */
    private RandomAccessFile indexrf;
    protected RandomAccessFile datarf;
    /**
     * Handle used for reads: datarf itself in unbuffered or singleDataRF mode, otherwise a
     * separate read-only handle opened by open.
     */
    RandomAccessFile read_datarf;
    File backupDir;
    /**
     * Names in the backup directory; backupFiles is the parallel File array, whose entries are set
     * to null as findBackup tries them, and backupCount counts the untried ones.
     */
    String[] backups;
    int backupCount;
    File[] backupFiles;
    /**
     * The backup pair restored most recently; the next findBackup call deletes them because
     * loading them failed.
     */
    File bData;
    File bIndex;
    /**
     * Tracked end of the data file; getNewAddress appends here when no free block is large enough.
     */
    private long dataL;
    /**
     * Address of the next index slot at the end of the file; it starts at 8, past the header, and
     * grows by 30 per appended entry.
     */
    private long indexL;
    /**
     * Upper bound on dataL + indexL checked by getNewAddress; 0 means no bound.
     */
    private long maxL;
    /**
     * Sum of the sizes of all blocks in free, kept in step by addData and addEmpty.
     */
    int dataFree;
    /**
     * Head of the list of top-level nodes; children hang from each node's first and siblings chain
     * through next.
     */
    InfoElement first;
    /**
     * Free data ranges, sorted by address and not overlapping; the binary searches in addData and
     * addEmpty depend on this order.
     */
    private ArrayList<FreeBlock> free;
    /**
     * Index slots of deleted entries, each stored with size 0; writeIndex reuses the last one
     * added.
     */
    private ArrayList<FreeBlock> freeIndex;
    /**
     * Maps node id to its current InfoElement.
     */
    HashIntObjNS infos;
    /**
     * Next id to hand out; after loading it is one past the largest id found.
     */
    int newID = 0;
    BundleContext bCtx;
    private FileDescriptor datarfFD = null;
    private FileDescriptor indexrfFD = null;
    private boolean canSynch = false;
    boolean singleDataRF = false;
    private boolean isCustom = false;
    File root;

    boolean debug = false;
    boolean strace = false;
    /**
     * In-memory log of pending file writes; when it is null the DB runs unbuffered and writes
     * files directly, and that null check selects the mode throughout.
     */
    ByteArrayOS baos;
    /**
     * Unbuffered-mode writers over the index and data handles, created by open.
     */
    BufferedOutputStream buff_indexrf;
    BufferedOutputStream buff_datarf;
    /**
     * Scratch stream used to serialise an externalizable value before its length is known, in
     * unbuffered mode.
     */
    ByteArrayOutputStream tmp;
    RASInProxy proxy_read_datarf;
    /**
     * Bit mask: 1 unsaved changes, 2 framework started, 4 save scheduled, 8 save or
     * defragmentation running, 16 save queued on a pool thread.
     */
    int modified = 0;
    /**
     * Threads blocked in save waiting for bit 8 to clear; whoever clears it calls notifyAll when
     * this is positive.
     */
    int waiting = 0;
    Bundle sysBundle;
    String s_time_interval;
    /**
     * bais serves reads straight from baos buffers, while save_bais replays records during save,
     * so a read that happens during a save does not disturb the replay.
     */
    ByteArrayIS bais;
    ByteArrayIS save_bais;
    /**
     * Value handed to the timer in addNotifyListener; 0 makes modify save at once instead.
     */
    int savetime = 10000;
    int proxyBufSize = 1024;
    boolean closed = false;
    /**
     * State of the DB lock: whether it is held, by which thread, and how many threads wait in
     * lock.
     */
    boolean locked = false;
    Thread locker = null;
    int lwaiting = 0;
    /**
     * Incremented per defragmentation attempt and decremented again when the attempt fails.
     */
    int defragmentCounter;
    static ServiceTracker timerTracker;
    static DBActivator activator;

    static Log log;
    static void initLog(BundleContext bCtx) {
        log = LogRef.getLog(bCtx);
    }
    String logPrefix;
    /**
     * Tick values used only during startup to log how long each phase of initDB took; set to null
     * when timing ends.
     */
    long[] timeLog;
    boolean critical = false;
    boolean useLog;
    String alias;

    Properties sysprops = DBActivator.sysprops;
    /**
     * Minimum free byte count before defragmentation is considered; -1 disables this extra
     * condition.
     */
    private int DATA_FREE_LENGTH = -1;
    /**
     * Interns node names read from disk: equal names share one String object through a weak
     * reference, so the map does not keep them alive.
     */
    private static WeakHashMap pool = new WeakHashMap(10);

    /**
     * Opens or creates the files under rootdir, or under the bundle data area when rootdir is
     * null, and loads the tree; all work is done in initDB.
     */
    public DBImpl(BundleContext bCtx,
                  File rootdir,
                  String alias,
                  boolean critical,
                  boolean useLog)
        throws IOException {
            initDB(bCtx, rootdir, alias, critical, useLog);
        }
    
    /**
     * Clears buffer, backup and tree-head fields; it does not touch the free lists, infos or the
     * file handles.
     */
    void initFields() {
        backupDir = null;
        backups = null;
        backupCount = 0;
        backupFiles = null;
        bIndex = null;
        bData = null;
        dataFree = 0;
        baos = null;
        buff_datarf = null;
        buff_indexrf = null;
        tmp = null;
        proxy_read_datarf = null;
        save_bais = null;
        bais = null;
        first = null;
    }
        
    void initDB(BundleContext bCtx,
                File rootdir,
                String alias,
                boolean critical,
                boolean useLog) 
      throws IOException {
        this.critical = critical;
        this.useLog = useLog;
        this.alias = alias;
        if (DBActivator.startup) {
            long tmp = Time.getTick();
            timeLog = new long[] {tmp, 0, tmp};
        }
        // Switches resource lookups to the owning bundle's context for the duration of loading;
        // the finally block at the end of initDB switches back.
        final String ctx = DBActivator.resman == null ? null : DBActivator.resman.switchToBundleContext(bCtx.getBundle());
        try {
            if (rootdir != null) {
                isCustom = true;
                root = rootdir;
            } else {
                isCustom = false;
                root = null;
            }
            this.bCtx = bCtx;

            log = LogRef.getLog(bCtx);
            logPrefix = alias == null ? "[DB main] " : NLS.fmt("[DB {0}] ", alias);
            if (DBActivator.startup) {
                LogRef.timeLog("[DBImpl] [BEGIN - create DBImpl] Creating Log instance took", timeLog, log);
            }

            debug = PropertyUtils.getBoolean(bCtx, "mbs.db.writeDebug");
            strace = PropertyUtils.getBoolean(bCtx, "mbs.db.writeDebug.stackTrace");
            if (debug && useLog) {
                log.debug("[DB] Starting Main DB", null);
            }

            canSynch = PropertyUtils.getBoolean(bCtx, "mbs.db.synch");

            DATA_FREE_LENGTH = PropertyUtils.getInteger(bCtx, "mbs.db.dataFreeLimit", -1);

            // Buffered mode is the default; only the exact value "false" turns it off.
            boolean buffered = !"false".equals(PropertyUtils.getProperty(bCtx, "mbs.db.buffered"));
            if (buffered) {
                baos = new ByteArrayOS();
                bais = new ByteArrayIS();
                save_bais = new ByteArrayIS();

                //Check if mbs.db.singleDRF has been set
                singleDataRF = PropertyUtils.getBoolean(bCtx, "mbs.db.singleDRF");

                String savetime_s = PropertyUtils.getProperty(bCtx, "mbs.db.savetime");                    
                if (savetime_s != null) {
                    try {
                        savetime = Integer.parseInt(savetime_s);
                        if (debug && useLog) {
                            log.debug(NLS.fmt("[DBImpl] DB save time set to: {0}", String.valueOf(savetime)), null);  
                        }
                    } catch (NumberFormatException nfe) {
                        log.error("Wrong mbs.db.savetime format, using 3000", nfe);
                    }
                }

                // The timer tracker is only fetched in buffered mode; when it is null, modify
                // saves synchronously instead of scheduling.
                timerTracker = activator.getTimerTracker();
            }

            // maxL stays 0, meaning unbounded, when the property is absent or not a number.
            String maxLs = sysprops.getProperty("mbs.db.maxL");
            if (maxLs != null)
                try {
                    maxL = new Long(maxLs).longValue();
                } catch (NumberFormatException nfe) {
                    log.error("Bad maxL value", nfe);
                }

            //The value of the "mbs.db.bufferSize" property defines the size of
            //the read buffer while reading from the data file
            String proxyBufSizes = sysprops.getProperty("mbs.db.bufferSize");
            if (proxyBufSizes != null) {
                try {
                    proxyBufSize = Integer.valueOf(proxyBufSizes).intValue();
                } catch(NumberFormatException nfe) {
                    log.warning(NLS.fmt("Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.", proxyBufSizes), nfe);
                }
            } 
            
            //proxyBufSize can't be lower than 1
            if (proxyBufSize < 1){
                proxyBufSize = 1024;
                log.warning(NLS.fmt("Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.", proxyBufSizes), null);
            }

            if (DBActivator.startup) {
                LogRef.timeLog("[DBImpl] Getting system properties took", timeLog, log);
            }

            synchronized(this) {
                // If the system bundle is still starting, saving waits for the STARTED event;
                // otherwise bit 2 is set at once so modify may schedule saves straight away.
                if (((sysBundle = bCtx.getBundle(0)).getState() & Bundle.STARTING) != 0) {
                    bCtx.addFrameworkListener(this);
                    if (DBActivator.startup) {
                        LogRef.timeLog("[DBImpl] Add FrameworkListener took:", timeLog, log);
                    }
                } else {
                    //framework already started
                    modified = FW_CLEAN_RESTART;
                }
            }

            indexfName = "index";
            datafName = "db";
            indexf = getDataFile(indexfName);
            if (DBActivator.startup) {
                LogRef.timeLog("[DBImpl] Get the index data file took", timeLog, log);
            }
            dataf = getDataFile(datafName);
            if (DBActivator.startup) {
                LogRef.timeLog("[DBImpl] Get the db data file took", timeLog, log);
            }
            if (indexf == null || dataf == null) {
                throw new IOException(NLS.fmt("Can't open data file {0} ", indexf == null ? indexfName : datafName));

            }

            // Each pass resets the in-memory state and loads the files; after findBackup restores
            // a backup, the next pass loads the restored files. The loop ends on a successful load
            // or when starting empty.
            while (true) {
                infos = new HashIntObjNS(20);
                free = new ArrayList<FreeBlock>();
                freeIndex = new ArrayList<FreeBlock>();
                newID = 0;
                indexL = 8;

                boolean indexExists = indexf.exists();
                boolean dataExists = dataf.exists();
                // One file without the other is useless, so any survivor is deleted before a
                // backup is tried; with no backup, a fresh empty pair is created.
                if (! indexExists || ! dataExists) {
                    if (indexExists && ! indexf.delete() || dataExists && ! dataf.delete()) {
                        throw new IOException("Can't delete db files");
                    }
                    if (DBActivator.startup && timeLog != null) {
                        LogRef.timeLog("[DBImpl] Checking file existent took", timeLog, log);
                        log.measure(NLS.fmt("[DBImpl] [END - create DBImpl] DBImpl created for: {0}", String.valueOf(timeLog[0] - timeLog[2])));
                        timeLog = null;
                    }

                    if (!findBackup()) {
                        if (indexExists || dataExists) {
                            if (critical)
                                log.fault(2, logPrefix + "DB files missing!", null);
                            else
                                log.error(logPrefix + "DB files missing!", null);
                        }

                        open();
                        if (DBActivator.startup && timeLog != null) {
                            LogRef.timeLog("[DBImpl] Opening files took", timeLog, log);
                        }

                        // Writes the 8-byte header so that the first entry lands at offset 8,
                        // matching indexL; returning skips building the tree and the
                        // defragmentation check because nothing was loaded.
                        writeLong(indexrf, currentTransactionPid);
                        return;
                    }
                }

                if (DBActivator.startup && timeLog != null) {
                    LogRef.timeLog("[DBImpl] Checking file existent took", timeLog, log);
                    log.measure(NLS.fmt("[DBImpl] [END - create DBImpl] DBImpl created for: {0}", String.valueOf(timeLog[0] - timeLog[2])));
                    timeLog = null;
                }

                open();
                if (DBActivator.startup && timeLog != null) {
                    LogRef.timeLog("[DBImpl] Opening files took", timeLog, log);
                }

                // The free list starts as one block spanning the whole data file, and each loaded
                // entry's range is cut out with addData, so only the gaps stay free. Example: 100
                // bytes with entries at 0..40 and 60..100 leaves {40,20} and dataFree 20.
                dataL = dataf.length();
                boolean calcFree = dataL > 0;
                if (calcFree) {
                    free.add(new FreeBlock(0, dataFree = (int)dataL));
                }

                int tag;
                try {
                    indexrf.seek(0);
                    // A header other than -1 means a transaction was running when the files were
                    // last written.
                    currentTransactionPid = indexrf.readLong();
                    ArrayList<InfoElement> failedInfos = new ArrayList<InfoElement>(5);

                    RASInProxy index_proxy = new RASInProxy(indexrf, 3000);
                    while ((tag = index_proxy.read()) != -1) {
                        // Tag 0 marks a deleted slot: its address is kept for reuse, and the 29
                        // bytes after the tag are skipped.
                        if (tag == 0) {
                            freeIndex.add(new FreeBlock(indexL, 0));
                            indexL += 30;
                            index_proxy.skip(29);
                        //Index element is in use
                        } else {
                            InfoElement info = new InfoElement(PDataStream.readInt(index_proxy), PDataStream.readInt(index_proxy), this);
                            // With duplicate ids the first entry wins; the later slot is neither
                            // loaded nor added to freeIndex, so it stays occupied and is not
                            // reused.
                            if (infos.get(info.id) != null) {
                                if (useLog) {
                                    log.info(logPrefix + NLS.fmt("Doubled node: {0}", Integer.toString(info.id)));
                                }
                                //Skip the rest : address, pid, type, length
                                index_proxy.skip(8 + 8 + 4 + 1);
                                indexL += 30;
                                continue;
                            }
                            info.address = PDataStream.readLong(index_proxy);
                            info.pid = PDataStream.readLong(index_proxy);
                            // Each data record begins with the node name in readUTF format, so
                            // reading it also checks that the address points at a plausible
                            // record.
                            read_datarf.seek(info.address);
                            try {
                                info.name = read_datarf.readUTF();

                                // Interning: a name already in the pool is replaced by the pooled
                                // String; a new name is added to the pool.
                                WeakReference nameRef = (WeakReference) pool.get(info.name);
                                if (nameRef != null) {
                                    info.name = (String)nameRef.get();
                                } else {
                                    pool.put(info.name, new WeakReference(info.name));
                                }

                            } catch (IOException ioExc) {
                                // An entry whose name cannot be read is skipped completely; its
                                // data range is not cut out, so it counts as free space.
                                log.fault(LOG, logPrefix + NLS.fmt("Bad info name: id={0}, parent={1}, indexAddr={2}, address={3}", 
                                                                   new Object [] {
                                                                       Integer.toString(info.id),
                                                                       Integer.toString(info.parent),
                                                                       Long.toString(indexL),
                                                                       Long.toString(info.address)
                                                                   }), ioExc);
                                //Skip the rest : type, length
                                index_proxy.skip(1 + 4);
                                indexL += 30;
                                continue;
                            }
                            info.itype = (byte)index_proxy.read();
                            info.length = PDataStream.readInt(index_proxy);

                            // Entries stamped with the header pid were written by the transaction
                            // that never finished. Their range is cut out like any live entry, so
                            // that the delInfo call below can return it to the free list through
                            // addEmpty without counting it twice.
                            if (currentTransactionPid >= 0 && info.pid == currentTransactionPid) {
                                if (useLog) {
                                    log.info(logPrefix + NLS.fmt("Node from failed transaction: {0}", Integer.toString(info.id)));
                                }
                                info.indexAddr = indexL;
                                if (calcFree) {
                                    addData((int)info.address, info.length);
                                }
                                failedInfos.add(info);
                                indexL += 30;
                                continue;
                            }
                            // nameL is the byte count readUTF consumed, including its 2-byte
                            // length prefix; the value starts at address + nameL.
                            info.nameL = (short)(read_datarf.getFilePointer() - info.address);
                            info.indexAddr = indexL;
                            indexL += 30;

                            // Keeps newID above every loaded id so that new nodes do not collide
                            // with existing ones.
                            if (newID <= info.id) {
                                newID = info.id + 1;
                            }
                            infos.put(info.id, info);
                            if (calcFree) {
                                addData((int)info.address, info.length);
                            }
                        }
                    }

                    // delInfo appends records to baos in buffered mode, so baos is locked around
                    // the cleanup.
                    boolean locked = false;
                    try {
                        if (baos != null) {
                            baos.lock();
                            locked = true;
                        }

                        // Each failed node has its index slot marked deleted (tag 0 written
                        // directly, or a type 3 record queued), and its data and slot are freed.
                        for (int i = 0; i < failedInfos.size(); i++) {
                            InfoElement failedInfo = failedInfos.get(i);
                            if (failedInfo != null) {
                                delInfo(failedInfo);
                            }
                        }
                    } finally {
                        if (locked) {
                            baos.unlock();
                        }
                    }

                    //Transaction end
                    if (currentTransactionPid != -1) {
                        // Resets the header to -1 so that the next start does not treat surviving
                        // entries as belonging to the failed transaction.
                        indexrf.seek(0);
                        currentTransactionPid = -1;
                        writeLong(indexrf, -1);
                    }
                    //Successfully completed DB loading
                    break;
                } catch (Throwable ioExc) {
                    log.error(logPrefix + "Error reading db files ", ioExc);
                    //dump error db files, if specified
                    close0(true, false);
                    // Copies go into a subdirectory named after the custom root, or "MAIN", and
                    // copyFiles prefixes them with the current time.
                    String errorsDirName = PropertyUtils.getProperty(bCtx, "mbs.db.errorsDir");
                    File errorsDir = null;
                    if (errorsDirName != null) {
                        try {
                            errorsDir = new File(errorsDirName, isCustom ? root.getName() : "MAIN");
                            if (errorsDir.isDirectory() || errorsDir.mkdirs()) {
                                copyFiles(errorsDir);
                            } else {
                                log.error(logPrefix + NLS.fmt("Can't create errors dir {0}", errorsDir.getPath()), null);
                            }
                        } catch (Throwable t) {
                            log.error(logPrefix + NLS.fmt("Error storing files in errors dir {0} ", errorsDir), t);
                        }
                    }

                    // The bad files are deleted first so that neither a backup restore nor the
                    // empty start mixes with their contents.
                    if (! dataf.delete() || ! indexf.delete()) {
                        throw new IOException("Can't delete db files");
                    }

                    // When a backup was restored, the loop runs again to load it.
                    if (!findBackup()) {
                        if (critical) {
                            log.fault(2, logPrefix + "Error reading db files ", ioExc);
                        }

                        if (useLog) {
                            log.info(logPrefix + "Starting with empty db ...");
                        }

                        open();

                        // Empty start: writes the -1 header and resets all bookkeeping to the
                        // state of a new file pair.
                        indexrf.seek(0);
                        currentTransactionPid = -1;
                        writeLong(indexrf, -1);

                        indexL = 8;
                        dataL = 0;
                        dataFree = 0;

                        free = new ArrayList<FreeBlock>();
                        freeIndex = new ArrayList<FreeBlock>();
                        newID = 0;
                        infos = new HashIntObjNS(20);
                        break;
                    }
                }
            }

            if (DBActivator.startup && timeLog != null) {
                LogRef.timeLog("[DBImpl] Reading files took", timeLog, log);
            }

            // The tree is built only after every node is in infos, so a parent is found by id
            // whatever its position in the file. A node whose parent id is missing is removed from
            // infos by insertInTree.
            for (int i = infos.values.length - 1; i >= 0; i--) {
                if (infos.values[i] != null) {
                    InfoElement info = (InfoElement)infos.values[i];
                    insertInTree(info);
                }
            }
            if (DBActivator.startup && timeLog != null) {
                LogRef.timeLog("[DBImpl] Creating list took", timeLog, log);
            }

            // lock returns false when this thread already holds the lock, so unlock runs only if
            // it was taken here.
            boolean locked = lock();
            try {
                // Loading may leave many holes; modify then schedules the save or timer pass that
                // performs defragmentation.
                if (needsDefragmentation()) {
                    modify();
                }
            } finally {
                if (locked) {
                    unlock();
                }
            }
            if (DBActivator.startup && timeLog != null) {
                LogRef.timeLog("[DBImpl] Checking for defragmentation and creating thread if needed took", timeLog, log);
                log.measure("[DBImpl] [END - create DBImpl] DBImpl created for: " + String.valueOf(timeLog[0] - timeLog[2]));
                timeLog = null;
            }
        } finally {
            if (ctx != null) {
                DBActivator.resman.switchToContext(ctx);
            }
        }
    }

    /**
     * Marks the data range [off, off+len) as used by cutting it out of the free block that
     * contains off; if no free block contains off, nothing changes, not even dataFree.
     */
    void addData(int off, int len) {
        int index = -1;
        int first = 0;
        int last = free.size() - 1;
        FreeBlock tmp = null;
        boolean found = false;
        // Binary search while at least four candidates remain; the remaining range is then scanned
        // linearly.
        for (int dif; (dif = last - first) >= 3;) {
            index = first + dif / 2;
            tmp = free.get(index);
            if (tmp.address > off) {
                //before
                last = index - 1;
            } else if (tmp.address + tmp.size > off) {
                //inside
                found = true;
                break;
            } else {
                //after
                first = index + 1;
            }
        }
        if (!found) {
            //linear search in the remaining range
            for (index = first; index <= last; index++) {
                tmp = free.get(index);
                if (tmp.address <= off && tmp.address + tmp.size > off) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return;
        }

        // Range at the block start: the block is removed on an exact fit, otherwise shrunk from
        // the front. Example: {0,100} with addData(0,30) becomes {30,70}.
        if (tmp.address == off) {
            if (tmp.size == len) {
                //remove block
                free.remove(index);
            } else {
                tmp.address += len;
                tmp.size -= len;
            }
        } else {
            //split block
            int oldSize = tmp.size;
            //first part
            tmp.size = off - (int)tmp.address;
            // Range inside the block: the front part keeps the block and the tail becomes a new
            // block. Example: {0,100} with addData(20,10) leaves {0,20} and inserts {30,70}; a
            // range that reaches the block's end leaves no tail.
            int newSize = oldSize - (tmp.size + len);
            if (newSize > 0) {
                //second part
                free.add(index + 1, new FreeBlock(off + len, newSize));
            }
        }
        dataFree -= len;
    }

    /**
     * Returns the range [off, off+len) to the free list, keeping it sorted and merging with a
     * neighbour whose getNext() or address meets the new block's edge, so that adjacent free space
     * stays one block.
     */
    void addEmpty(long off, int len)  {
        dataFree += len;
        FreeBlock block = new FreeBlock(off, len);
        int first = 0, last = free.size() - 1, pos = 0;
        FreeBlock left, right, tmp;
        // Cases checked in order: empty list; block before the first entry (merged or prepended);
        // block after the last entry (merged or appended); otherwise a bisection finds the two
        // entries around it.
        if (last < 0) {
            free.add(block);
            return;
        }
        tmp = free.get(first);
        if (tmp.address > block.address) {
            if (tmp.address == block.getNext()) {
                tmp.address = block.address;
                tmp.size += block.size;
            } else {
                free.add(first, block);
            }
            return;
        }
        tmp = free.get(last);
        if (tmp.address < block.address) {
            if (tmp.getNext() == block.address) {
                tmp.size += block.size;
            } else {
                free.add(block);
            }
            return;
        }
        // The loop keeps free[first].address <= block.address <= free[last].address and stops when
        // last is first + 1.
        while (last - first > 1) {
            pos = (first + last + 1) / 2;
            tmp = free.get(pos);
            if (tmp.address < block.address) {
                first = pos;
            } else {
                last = pos;
            }
        }
        left = free.get(first);
        right = free.get(last);
        // Bridging both neighbours folds the block and the right neighbour into the left one, so
        // the list shrinks by one entry.
        if (left.getNext() == block.address
            && right.address == block.getNext()) {
            left.size += block.size + right.size;
            free.remove(last);
        } else if (left.getNext() == block.address) {
            left.size += block.size;
        } else if (right.address == block.getNext()) {
            right.size += block.size;
            right.address = block.address;
        } else {
            free.add(first + 1, block);
        }
    }

    private static String SYNCH_ERROR =
        "[DB] Unable to get a FileDescriptor for one of the DB files. " +
        "The explicit DB synchronization may not work and an eventual " +
        "system crash may cause data loss.";

    /**
     * The descriptor is fetched only when explicit sync is enabled, because synchFD alone uses it.
     */
    private void setDatarf(RandomAccessFile file) {
        datarf = file;
        if (canSynch) {
            datarfFD = null;
            if (file != null) {
                try {
                    datarfFD = file.getFD();
                } catch (Throwable ioe) {
                    log.warning(logPrefix + SYNCH_ERROR, ioe);
                }
            }
        }
    }

    private void setIndexrf(RandomAccessFile file) {
        indexrf = file;
        indexrfFD = null;
        if (file != null) {
            try {
                indexrfFD = file.getFD();
            } catch (Throwable ioe) {
                log.warning(logPrefix + SYNCH_ERROR, ioe);
            }
        }
    }

    /**
     * Writes the long as 8 big-endian bytes in one write call, e.g. -1 as eight 0xFF bytes; this
     * is the layout readLong at load time expects.
     */
    private void writeLong(RandomAccessFile raf, long l) throws IOException {
        byte[] bytes = new byte[8];
        bytes[0] = (byte)((l >>> 56) & 0xFF);
        bytes[1] = (byte)((l >>> 48) & 0xFF);
        bytes[2] = (byte)((l >>> 40) & 0xFF);
        bytes[3] = (byte)((l >>> 32) & 0xFF);
        bytes[4] = (byte)((l >>> 24) & 0xFF);
        bytes[5] = (byte)((l >>> 16) & 0xFF);
        bytes[6] = (byte)((l >>> 8) & 0xFF);
        bytes[7] = (byte)((l >>> 0) & 0xFF);
        raf.write(bytes);
    }

    /**
     * On STARTED the listener is removed and bit 2 is set; changes made during startup are then
     * scheduled, but only if the lock is free right now, because tryLock does not block the event
     * thread.
     */
    public void frameworkEvent(FrameworkEvent e) {
        if (e.getType() == FrameworkEvent.STARTED) {
            bCtx.removeFrameworkListener(this);
            modified |= FW_CLEAN_RESTART;
            boolean locked = tryLock();
            if (locked) {
                if ((modified & 1) != 0) {
                    modify();
                }
                unlock();
            }
        }
    }

    /**
     * Runs a defragmentation if it is due, otherwise saves buffered records; errors are logged as
     * fault or error depending on critical.
     */
    public void timer(int event) {
        if (closed)
            return;
        // When called with event 3 while a save is scheduled, the timer listener is removed once
        // this pass finishes.
        boolean removeTimer = event == 3
            && (modified & 4) != 0;

        try {
            boolean locked = lock();
            try {
                if (needsDefragmentation()) {
                    // Bit 8 means another save or defragmentation is running; the return still
                    // passes through the finally that unlocks.
                    if ((modified & 8) != 0)
                        return;
                    modified |= 8;
                    if (debug)
                        begin();

                    try {
                        defragment();
                        // Defragmentation rewrote the whole tree, so pending changes and schedules
                        // are cleared and the return skips the save below.
                        modified &= ~(1 | 4 | 8 | 16);
                        return;
                    } catch (Exception exc) {
                        // On failure only bit 8 is cleared, so the save below still runs and
                        // writes the pending records.
                        modified &= ~8;
                        if (critical) {
                            log.fault(2, logPrefix + "Defragment error ", exc);
                        } else {
                            log.error(logPrefix + "Defragment error ", exc);
                        }
                    } finally {
                        synchronized(this) {
                            if (waiting > 0)
                                this.notifyAll();
                        }
                        if (debug)
                            end(2, "TIMER");
                    }
                }
            } finally {
                // Unbuffered mode has nothing to replay, so the scheduled bit is cleared to let
                // the next modify schedule a new pass.
                if (baos == null) {
                    modified &= ~4;
                }

                if (removeTimer) {
                    Timer timer = getTimer();
                    if (timer != null) {
                        try {
                            timer.removeListener(this, 1);
                        } catch (Exception exc) {}
                    }
                }

                if (locked)
                    unlock();
            }
            if (baos != null) {
                if (debug)
                    begin();
                // save(false) runs without the DB lock and returns at once if another save holds
                // bit 8.
                save(false);
                if (debug)
                    end(1, "TIMER");
            }
        } catch (Throwable ioExc) {
            if (critical)
                log.fault(2, logPrefix + "Save Error ", ioExc);
            else
                log.error(logPrefix + "Save Error ", ioExc);
        }
    }

    /**
     * Entry point for the pool thread started by modify.
     */
    public void run() {
        timer(1);
    }

    /**
     * Records a change (bit 1) and decides how the save happens: synchronously, on a pool thread,
     * by timer, or not yet; flag bits stop duplicate scheduling.
     */
    void modify() {
        modified |= 1;
        // While the system bundle is stopping, the change stays marked but nothing is scheduled.
        if ((sysBundle.getState() & Bundle.STOPPING) != 0)
            return;
        if (baos != null) {
            if ((modified & 8) != 0)
                return;

            // checkMax2 uses the limit set from mbs.db.maxBuffers2; when it reports true, the
            // caller saves synchronously.
            if (baos.checkMax2()) {
                timer(1);
                return;
            }

            if ((modified & 16) != 0)
                return;

            // checkMax1, with its limit from mbs.db.maxBuffers1, hands the save to a pool thread;
            // bits 4 and 16 make later calls return until that save clears them. Without a pool
            // the save runs here.
            if (baos.checkMax1()) {
                ThreadPoolManager thpool = null;
                try {
                    thpool = (ThreadPoolManager)DBActivator.securityUtil.doPrivileged(activator, DBActivator.DBImpl_getThreadPoolManager, null);
                } catch (Exception exc) {}
                modified |= 4 | 16;

                if (thpool == null) {
                    timer(1);
                } else {
                    thpool.execute(this, "DB store");
                }
                return;
            }
        }

        if ((modified & 4) != 0)
            return;

        // Before the framework has started nothing is scheduled; frameworkEvent calls modify again
        // later.
        if ((modified & FW_CLEAN_RESTART) == 0)
            return;

        if (savetime == 0) {
            timer(1);
        } else {
            modified |= 4;
            if (timerTracker == null) {
                timer(1);
            } else {
                Timer timer = getTimer();
                if (timer == null) {
                    timer(1);
                } else {
                    try {
                        // A timer that rejects the listener falls back to saving at once.
                        timer.addNotifyListener(this, 5, 0, savetime, 2);
                    } catch (RuntimeException re) {
                        log.debug(logPrefix + "Error using Timer", re);
                        timer(1);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the timer cannot be obtained, and callers then save directly.
     */
    static Timer getTimer() {
        try {
            return (Timer)DBActivator.securityUtil.doPrivileged(activator, DBActivator.DBActivator_getTimer, null);
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * With a custom root, both slash kinds in the name are converted to the platform separator;
     * otherwise the bundle's data area is used.
     */
    private File getDataFile(String file) {
        if (isCustom) {
            if (File.separatorChar != '\\')
                file = file.replace('\\', File.separatorChar);
            if (File.separatorChar != '/')
                file = file.replace('/', File.separatorChar);
            return new File(root, file);
        }
        return bCtx.getDataFile(file);
    }

    /**
     * Restores the newest complete backup pair over the DB files and returns true, or returns
     * false when none is left. Repeated calls walk backwards through older pairs.
     */
    boolean findBackup() {
        boolean hasBackups = false;
        // The first call lists the backup directory; later calls delete the pair restored last
        // time, since loading it failed.
        if (backupDir == null) {
            backupDir = isCustom ? new File(root, "backup") : getDataFile("backup");
            hasBackups = backupDir.isDirectory();

            if (hasBackups) {
                backups = backupDir.list();
                if (backups != null) {
                    backupCount = backups.length;
                    backupFiles = new File[backups.length];
                    for (int i = 0; i < backupFiles.length; i++) {
                        backupFiles[i] = new File(backupDir, backups[i]);
                    }
                }
            }
        } else {
            bData.delete();
            bIndex.delete();
        }

        // Each round picks the remaining file with the latest modification time.
        while (backupCount > 0) {
            long date = 0;
            File f = null;
            String name = null;
            int chosen = -1;
            for (int i = 0; i < backupFiles.length; i++) {
                if (backupFiles[i] != null) {
                    long cdate = backupFiles[i].lastModified();
                    if (date == 0 || cdate > date) {
                        date = cdate;
                        f = backupFiles[i];
                        name = backups[i];
                        chosen = i;
                    }
                }
            }
            if (chosen < 0) {
                break;
            }
            backupFiles[chosen] = null;
            backupCount--;

            // A partner is a remaining file whose name shares the chosen name's prefix before its
            // "data" or "index" suffix (4 or 5 characters), e.g. "123data" pairs with "123index",
            // the prefix copyFiles writes.
            boolean data = name.endsWith("data");
                    
            for (int i = 0; i < backupFiles.length; i++) {
                if (backupFiles[i] != null && backupFiles[i] != f) {
                    if (data && backups[i].endsWith("index")
                        || backups[i].endsWith("data")) {
                        if (name.regionMatches(0, 
                                               backups[i],
                                               0,
                                               name.length() - (data ? 4 : 5))) {
                            backupCount--;
                            try {
                                if (data) {
                                    bIndex = backupFiles[i];
                                    bData = f;
                                    restore(bIndex, bData);
                                } else {
                                    bIndex = f;
                                    bData = backupFiles[i];
                                    restore(bIndex, bData);
                                }
                                // The caller's loop loads the restored files; if that fails, the
                                // next call deletes them and tries an older pair.
                                return true;
                            } catch (Throwable t) {
                                // A pair that cannot be restored is deleted, and the search
                                // continues with the next newest file.
                                log.error(logPrefix + NLS.fmt("Error restoring backup files {0}, {1}", backups[i], name), t);
                                backupFiles[i].delete();
                                f.delete();
                                break;
                            }
                        }
                    }
                }
            }
            // A chosen file without a partner, or from a failed pair, is deleted so that it is not
            // picked again.
            f.delete();
        }

        if (hasBackups && useLog) {
            log.info(logPrefix + "No more backup files found!");
        }
        // Reset so that the next call lists the directory again.
        backupDir = null;
        return false;
    }

	/**
	 * Copies both files into dir as "<millis>index" and "<millis>data"; the shared prefix lets
	 * findBackup pair them.
	 */
	private void copyFiles(File dir) throws IOException {
        String timeStamp = Long.toString(System.currentTimeMillis());
        InputStream indexIn = null, dataIn = null;
        OutputStream indexOut = null, dataOut = null;
        try {
            indexIn = new FileInputStream(indexf);
            dataIn = new FileInputStream(dataf);
            indexOut = new FileOutputStream(dir + File.separator + timeStamp + "index");
            dataOut = new FileOutputStream(dir + File.separator + timeStamp + "data");
            saveFile(indexIn, indexOut);
            saveFile(dataIn, dataOut);
        } finally {
            closeAll(indexIn, indexOut, dataIn, dataOut);
        }
    }

    /**
     * Copies the current files into the backup directory, then deletes the files listed before the
     * copy, leaving only the newest pair; if the copy fails, the old files are kept.
     */
    void backup() {
        if (backupDir == null) {
            backupDir = isCustom ? new File(root, "backup") : getDataFile("backup");
        }
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            log.error(logPrefix + NLS.fmt("Can't create backup dir {0}", backupDir.getPath()), null);
            backupDir = null;
            return;
        }

        String[] old = backupDir.list();
        try {
            copyFiles(backupDir);
        } catch (Throwable ioException) {
            log.error(logPrefix + "Error creating backup", ioException);
            return;
        }

        File oldF = null;
        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                oldF = new File(backupDir, old[i]);
                if (!oldF.delete()) {
                    log.error(logPrefix + NLS.fmt("Error deleting old backup file {0}", oldF.getPath()), null);
                }
            }
        }
    }

    /**
     * Overwrites the DB files with the backup pair; the caller reopens and loads them.
     */
    void restore(File bIndex, File bData) throws IOException {
        if (useLog) {
            log.info(logPrefix + NLS.fmt("Loading backup files {0} : {1}", bIndex.getAbsoluteFile(), bData.getAbsoluteFile()));
        }

        InputStream indexIn = null, dataIn = null;
        OutputStream indexOut = null, dataOut = null;
        try {
            indexIn = new FileInputStream(bIndex);
            dataIn = new FileInputStream(bData);
            indexOut = new FileOutputStream(indexf);
            dataOut = new FileOutputStream(dataf);
            saveFile(indexIn, indexOut);
            saveFile(dataIn, dataOut);
        } finally {
            closeAll(indexIn, indexOut, dataIn, dataOut);
        }
    }

    /**
     * Closes each non-null argument in order.
     */
    private static void closeAll(Closeable... files) throws IOException {
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null)
                files[i].close();
        }
    }

    /**
     * Opens both files read-write and sets up the readers and writers the current mode uses; on
     * failure it closes what was opened and rethrows.
     */
    void open() throws IOException {
        try {
            setIndexrf(new RandomAccessFile(indexf, "rw"));
            setDatarf(new RandomAccessFile(dataf, "rw"));
            if (baos == null) {
                proxy_read_datarf = 
                    new RASInProxy(read_datarf = datarf, proxyBufSize);
                // The 30-byte buffer matches one index entry, and writeIndex flushes after each
                // entry.
                buff_indexrf = new BufferedOutputStream(new RASOutProxy(indexrf), 30);
                buff_datarf = new BufferedOutputStream(new RASOutProxy(datarf), 1024);
            } else {
                // A separate read-only handle keeps reads from moving the file pointer that save
                // uses to write data in the background.
                proxy_read_datarf = 
                    new RASInProxy(read_datarf = singleDataRF ? 
                                   datarf : new RandomAccessFile(dataf, "r"),
                                   proxyBufSize);
            }
            closed = false;
        } catch (IOException ioExc) {
            try {
                close0(false, true);
            } catch (Exception ignore) {}
            log.fault(LOG, logPrefix + "Error opening files", ioExc);
            throw ioExc;
        }
    }

    /**
     * Due only outside transactions, with more than 100 free data or index fragments, and when
     * free bytes exceed half of dataL (unbuffered) or 90% of it (buffered), plus the optional
     * DATA_FREE_LENGTH floor. Example: dataL 1000, dataFree 600 and 150 fragments is due
     * unbuffered but not buffered.
     */
    private boolean needsDefragmentation() {
        return (isInTransaction == 0 && 
                ((free.size() > 100 || freeIndex.size() > 100) &&
                 ((baos == null && (dataFree > dataL / 2) && 
                  (DATA_FREE_LENGTH == -1 || dataFree > DATA_FREE_LENGTH)) 
               || (baos != null && (dataFree > 0.9 * dataL) && 
                   (DATA_FREE_LENGTH == -1 || dataFree > DATA_FREE_LENGTH)))));
    }

    void defragment() throws Exception {
        DBActivator.securityUtil.doPrivileged(activator, DBActivator.DBImpl_modify, this);
    }

    /**
     * Rewrites the live tree compactly into temporary files with ids renumbered from 0, copies
     * them over the real files, reopens them and replaces the in-memory tree and bookkeeping with
     * the new one.
     */
    void defragment0() throws Exception {
        File newindexf = null;
        File newdataf = null;
        HashIntObjNS newInfos = infos;
        int id = 0;
        InfoElement newFirst = null;

        defragmentCounter++;
        try {
            newDataL = 0;
            newIndexL = 8;
            newindexf = getDataFile(indexfName + "new");
            newdataf = getDataFile(datafName + "new");
            if (newindexf.exists() && !newindexf.delete()
                || newdataf.exists() && !newdataf.delete())
                throw new IOException("[DB] Can't defragment DB: tmp files can't be deleted");
            OutputStream nio = new FileOutputStream(newindexf);
            OutputStream ndo = new FileOutputStream(newdataf);
            BufferedOS bndo = null;
            BufferedOS bnio = null;
            try {
                bndo = new BufferedOS(ndo);
                bnio = new BufferedOS(nio);
                // New header -1: defragmentation runs only when no transaction is active.
                PDataStream.writeLong(-1, bnio);
                if (first != null) {
                    newInfos = new HashIntObjNS(Math.max(2 * infos.size(), 11), 0.75);
                    InfoElement info, newInfo;
                    // Top-level nodes are written in list order; each gets as its id the value
                    // returned by the previous writeInfo, which already counts all of that node's
                    // descendants.
                    for (info = first, newInfo = newFirst = new InfoElement(0, -1, this); true;) {
                        id = writeInfo(info, newInfo, newInfos, bnio, bndo);
                        info = info.next;
                        if (info == null)
                            break;
                        newInfo = newInfo.next = new InfoElement(id, -1, this);
                    }
                }
            } finally {
                try {
                    if (bnio != null)
                        bnio.close();
                    if (bndo != null)
                        bndo.close();
                } catch (Throwable ioExc) {
                    log.fault(LOG, logPrefix + "Defragment error ", ioExc);
                }
            }

            // Files are closed without saving: writeInfo took current values from baos, so the
            // pending records are already contained in the new files.
            close0(false, false);

            boolean deleteRename = true;
            // Contents are copied over the existing files instead of renaming them; any copy error
            // aborts with an IOException.
            try {
                if (newdataf != null)
                    replaceFileContents(newdataf, dataf);
                if (newindexf != null)
                    replaceFileContents(newindexf, indexf);
            } catch (IOException exc) {
                deleteRename = false;
            }
            if (!deleteRename)
                throw new IOException("[DB] Can't defragment DB: IO error while copying data from temporary files");
            // A temporary file that cannot be deleted is truncated instead, and failure of both
            // aborts.
            if (newdataf != null && !newdataf.delete())
                deleteRename = removeFileContents(newdataf);
            if (newindexf != null && !newindexf.delete())
                deleteRename = removeFileContents(newindexf) && deleteRename;
            if (!deleteRename)
                throw new IOException("[DB] Can't defragment DB: tmp files can't be deleted");

            open();
            newID = id;
            free.clear();
            freeIndex.clear();
            infos = newInfos;
            first = newFirst;
            dataFree = 0;
            dataL = newDataL;
            indexL = newIndexL;
            // Pending buffers are dropped and iteration is advanced, so buffer positions recorded
            // in nodes from before no longer match and reads go to the file.
            if (baos != null) {
                baos.buffers = null;
                baos.offset = 0;
                baos.iteration++;
                baos.counter = 0;
            }
        } catch (Throwable ioe) {
            // Reopens the files if they were already closed, deletes the temporary files and
            // rethrows as an IOException.
            defragmentCounter--;
            if (closed)
                open();
            if (newindexf != null)
                newindexf.delete();
            if (newdataf != null)
                newdataf.delete();
            log.warning("[DB] Unexpected exception in defragment", ioe);
            throw ioe instanceof IOException
                ? (IOException)ioe
                : new IOException(ioe.toString());
        }
    }

    /**
     * Truncates the file to zero bytes; returns false if that fails.
     */
    private boolean removeFileContents(File file) {
        try {
            RandomAccessFile randFile = new RandomAccessFile(file, "rw");
            try {
                randFile.setLength(0);
            } finally {
                randFile.close();
            }
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Truncates the target and copies the source into it in 8 KB chunks, so the target keeps its
     * file identity.
     */
    private void replaceFileContents(File fsource, File ftarget) throws IOException {
        byte[] buf = new byte[8192];
        RandomAccessFile source = null, target = null;
        try {
            source = new RandomAccessFile(fsource, "rw");
            target = new RandomAccessFile(ftarget, "rw");
            target.setLength(0);
            for (source.seek(0); true; ) {
                int rd = source.read(buf);
                if (rd <= 0)
                    break;
                target.write(buf, 0, rd);
            }
        } finally {
            closeAll(source, target);
        }
    }

    /**
     * Set from mbs.storage.norename: when false, rename0 moves files by copying and deleting.
     */
    static boolean useRename;

    private static boolean rename0(File f1, File f2) {
        if (!useRename)
            return renameTo(f1, f2);
        return f1.renameTo(f2);
    }

    /**
     * Rename by copy: replaces f2 with f1's bytes, then deletes f1; it reports success only if the
     * delete worked and f2 exists.
     */
    private static boolean renameTo(File f1, File f2) {
        try {
            if (f2.exists())
                f2.delete();
            saveFile(new FileInputStream(f1), new FileOutputStream(f2));
            return f1.delete() && f2.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies until end of stream, then closes the source and the destination, even if closing the
     * source throws.
     */
    private static void saveFile(InputStream source, OutputStream dest) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n = source.read(buf); n >= 0; n = source.read(buf))
                dest.write(buf, 0, n);
        } catch (EOFException eof) {
        } finally {
            try {
                source.close();
            } finally {
                dest.close();
            }
        }
    }

    /**
     * Running end positions of the new data and index files while defragmentation writes them.
     */
    int newIndexL, newDataL;

    /**
     * Writes info and its subtree into the new files under newInfo's id and parent, fills newInfo
     * and its child list to match, and returns the next unused id. Example: A with children B and
     * C gets ids 0, 1, 2 and returns 3.
     */
    private int writeInfo(InfoElement info, InfoElement newInfo, HashIntObjNS infos, BufferedOS nio, BufferedOS ndo) throws IOException {
        nio.write(1);

        int len, off, index;
        int id = newInfo.id, parentid = newInfo.parent;
        PDataStream.writeInt(id++, nio); //id
        PDataStream.writeInt(parentid, nio); //parent
        PDataStream.writeLong(newInfo.address = newDataL, nio); //Address
        PDataStream.writeLong(-1, nio); //pid
        newInfo.name = info.name;
        newInfo.nameL = info.nameL;
        ByteArrayOS baos = this.baos;
        // The bytes are read from the data file when they are not in the current baos generation
        // or were already saved (dataIndex below stored); otherwise they are copied from the
        // buffers.
        if ((info.dataOff == -1) || (info.dataIteration != baos.iteration)
            || (info.dataIndex < baos.stored)) {
            datarf.seek(info.address);
            ndo.read(datarf, len = info.itype == 0
                     ? info.nameL
                     : info.length);
        } else {
            // 13 skips the type 2 record header (1 tag, 8 address, 4 length); an offset past the
            // buffer's end continues in the next buffer.
            off = info.dataOff + 13;
            index = info.dataIndex - baos.stored;
            if (off > baos.buffer.length) {
                index++;
                off -= baos.buffer.length;
            }
            for (int len1 = len = info.itype == 0
                     ? info.nameL
                     : info.length;
                 len1 > 0;
                 ) {

                // A buffer index equal to counter names the buffer still being filled; earlier
                // ones come from baos.buffers, and copying crosses buffer ends as needed.
                if (index + baos.stored == baos.counter) {
                    ndo.write(baos.buffer, off, len1);
                } else {
                    byte[] buffer = baos.buffers.get(index);
                    int towrite = len1 > (buffer.length - off) ? buffer.length - off : len1;
                    ndo.write(buffer, off, towrite);
                    len1 -= towrite;
                    off = 0;
                    index++;
                    continue;
                }
                break;
            }
        }
        // Empty nodes (itype 0) carry only their name, so only nameL bytes are copied for them.
        newDataL += len;
        nio.write(newInfo.itype = info.itype); // itype
        PDataStream.writeInt(newInfo.length = info.length, nio);

        newInfo.indexAddr = newIndexL;
        newIndexL += 30;

        infos.put(newInfo.id, newInfo);

        // Children are written depth-first in their existing order; each new child is chained
        // after the previous one under the same new parent id.
        InfoElement next = info.first;
        if (next != null) {
            parentid = newInfo.id;
            newInfo = newInfo.first = new InfoElement(id, parentid, this);
            id = writeInfo(next, newInfo, infos, nio, ndo);
            for (next = next.next; next != null; next = next.next) {
                newInfo = newInfo.next = new InfoElement(id, parentid, this);
                id = writeInfo(next, newInfo, infos, nio, ndo);
            }
        }
        return id;
    }

    /**
     * Refuses to seek past the tracked length len, logging and throwing instead, so a damaged
     * record cannot make save write beyond the end of the data or index.
     */
    void seek(long pos, long len, RandomAccessFile raf, boolean index)
        throws IOException {
        if (pos > len) {
            String msg = "Seeking outside db file " + alias + " : " + (index ? "index" : "data") + " seek: " + pos + " len: " + len;
            IOException ioExc = new IOException(msg);
            Log log = DBImpl.log;
            if (log != null && log.getLogLevel() >= 1) {
                log.error(msg, ioExc);
            }
            throw ioExc;
        }
        raf.seek(pos);
    }

    /**
     * Closes a secondary DB after saving; the main instance held by the activator is not closed
     * here.
     */
    protected void close() {
        if (activator.db == this) {
            log.error("[DB] Prevented attempt to close the main DB instance!", new Exception());
            return;
        }
        if (closed)
            return;
        boolean locked = lock();
        try {
            close0(true, true);
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * Marks the DB closed, saves buffered records when save is true, then closes the index, data
     * and any separate read handle; closefs is not read here.
     */
    void close0(boolean save, boolean closefs) {
        closed = true;
        if (save && baos != null) {
            if (debug)
                begin();
            try {
                save(true);
            } catch (Throwable ioExc) {
                if (critical) {
                    log.fault(2, logPrefix + "Save Error ", ioExc);
                } else {
                    log.error(logPrefix + "Save Error ", ioExc);
                }
            }
            if (debug)
                end(1, "CLOSE");
            if (!closed)
                return;
        }

        try {
            if (indexrf != null)
                indexrf.close();
        } catch (Throwable ioExc) {
            log.fault(LOG, logPrefix + "Error closing file ", ioExc);
        }

        try {
            if (datarf != null)
                datarf.close();
            if (baos != null && !singleDataRF && read_datarf != null)
                read_datarf.close();
        } catch (Throwable ioExc) {
            log.fault(LOG, logPrefix + "Error closing file ", ioExc);
        }
    }

    /**
     * Forces both files to the device when enabled; the first SyncFailedException turns explicit
     * sync off for good.
     */
    private void synchFD() {
        if (canSynch) {
            try {
                if (indexrfFD != null)
                    indexrfFD.sync();
                if (datarfFD != null)
                    datarfFD.sync();
            } catch (SyncFailedException sfe) {
                canSynch = false;
                log.warning(logPrefix + "[DB] The explicit DB synchronization failed. " +
                            "The reason can be either because the system does not support " +
                            "this feature or because the system cannot guarantee that all " +
                            "the buffers have been synchronized with physical media. " +
                            "The further explicit synchronization will be disabled.", sfe);
            }
        }
    }

    /**
     * Prepends the node to its parent's child list, or to the top-level list for parent -1; a node
     * whose parent id is not in infos is removed from infos instead.
     */
    private void insertInTree(InfoElement info) {
        if (info.parent != -1) {
            InfoElement parentInfo = (InfoElement)infos.get(info.parent);
            if (parentInfo == null) {
                infos.remove(info.id);
            } else {
                info.next = parentInfo.first;
                parentInfo.first = info;
            }
        } else {
            info.next = first;
            first = info;
        }
    }

    /**
     * Stores a boxed or array value at the path. The value is passed to write through the val
     * field, which is cleared in finally, so these calls depend on the DB lock for exclusive use
     * of val.
     */
    protected void setValue(String root, String[] name, Object val, byte type, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            if (val == null && type != 0)
                throw new IllegalArgumentException("Value can be null only if type is DB.EMPTY!");
            if (val instanceof Object[] && !(val instanceof String[]) && !(val instanceof Externalizable[]))
                throw new IllegalArgumentException(NLS.fmt("Type not Supported: {0}", val.getClass().getName()));

            this.val = val;
            this.invalid = invalid;
            setValue(root, name, type);
        } finally {
            this.val = null;
            this.invalid = null;
            if (debug)
                end(0, root);
            // b_locked is set by the inner setValue once it has locked baos; baos is unlocked
            // before modify so that a synchronous save can take it.
            if (b_locked)
                baos.unlock();
            // modify runs even when the write failed, so any changes made before the failure are
            // still scheduled.
            modify();
            if (locked)
                unlock();
        }
    }

    Object val;
    int i_val;
    long l_val;
    double d_val;
    InfoElement invalid;

    /**
     * Joins any transaction (which may release and retake the lock while waiting), locks baos in
     * buffered mode, and writes the node.
     */
    void setValue(String root, String[] name, byte type) throws IOException {
        joinTransaction(true, true);
        if (closed)
            throw new IOException("DB Closed.");
        if (debug)
            begin();

        if (baos != null) {
            baos.lock();
            b_locked = true;
        }

        // Array values set bit 1 of the type, e.g. an int[] passed with type 4 becomes 5.
        if (val != null && val.getClass().isArray())
            type |= 1;
        //externalizable arrays are stored as a single externalizable
        if (type == 21) {
            type = 20;
            val = new ExternalizableArray((Externalizable[])val);
        }
        setInfo(root, name, type);
        // Unbuffered writes go to disk at once, so they are synced here; buffered ones are synced
        // by save.
        if (baos == null)
            synchFD();
    }

    /**
     * Shared between the outer setValue overloads and the inner one that sets it; reset to false
     * before each call.
     */
    boolean b_locked;

    /**
     * The int is passed through i_val; write falls back to it when val is null, which avoids
     * boxing.
     */
    protected void setValue(String root, String[] name, int val, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            i_val = val;
            this.invalid = invalid;
            setValue(root, name, (byte) 4);
        } finally {
            this.invalid = null;
            if (debug)
                end(0, root);
            if (b_locked)
                baos.unlock();
            modify();
            if (locked)
                unlock();
        }
    }

    protected void setValue(String root, String[] name, long val, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            l_val = val;
            this.invalid = invalid;
            setValue(root, name, (byte) 8);
        } finally {
            this.invalid = null;
            if (debug)
                end(0, root);
            if (b_locked)
                baos.unlock();
            modify();
            if (locked)
                unlock();
        }
    }

    protected void setValue(String root, String[] name, double val, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            d_val = val;
            this.invalid = invalid;
            setValue(root, name, (byte) 18);
        } finally {
            this.invalid = null;
            if (debug)
                end(0, root);
            if (b_locked)
                baos.unlock();
            modify();
            if (locked)
                unlock();
        }
    }

    /**
     * Creates the missing part of the path and writes the value, or overwrites the existing node.
     * Example: with a/b present, root null and name {a,b,c,d}, find stops at b with c[0]=2; c is
     * created as an empty node and d as the value node.
     */
    private void setInfo(String root,
                         String[] name,
                         byte type) throws IOException {
        InfoElement info, next, parentInfo;
        int[] c = new int[] { 0 };
        info = find(root, name, c);
        if (c[0] != name.length && name[c[0]] != null) {
            parentInfo = null;
            next = null;
            if (info == null) {
                // With no root, the first name element is the top-level node, and the consumed
                // element advances c[0].
                if (root == null)
                    root = name[c[0]++];
                if (name.length == c[0]) {
                    // invalid, when given, is reused as the node object instead of creating one;
                    // inside a transaction it is marked new (modified 1) and tracked.
                    if (invalid == null) {
                        info = new InfoElement(newID++, -1, type, root, this);
                    } else {
                        info = invalid;
                        info.itype = type;
                        if (isInTransaction == 1) {
                            info.modified = 1;
                            modifiedInfos.add(info);
                        }
                    }
                    write(info, type, true);
                    infos.put(info.id, info);
                    if (first == null)
                        first = info;
                    else {
                        // New top-level nodes are appended at the end of the list, preserving
                        // creation order.
                        for (next = first; next.next != null; next = next.next) {}
                        next.next = info;
                    }
                    return;
                } else {
                    info = new InfoElement(newID++, -1, 0, root, this);
                    write(info, 0, true);
                    infos.put(info.id, info);
                    if (first == null)
                        first = info;
                    else {
                        for (next = first; next.next != null; next = next.next) {}
                        next.next = info;
                    }
                }
            }
            parentInfo = info;
            int len = c[0];
            // Intermediate elements are created as empty nodes (type 0), each becoming the parent
            // of the next.
            for (; len + 1 < name.length && name[len + 1] != null; len++) {
                info = new InfoElement(newID++, parentInfo.id, 0, name[len], this);
                write(info, 0, true);
                infos.put(info.id, info);
                if (parentInfo.first == null)
                    parentInfo.first = info;
                else {
                    for (next = parentInfo.first; next.next != null; next = next.next) {}
                    next.next = info;
                }
                parentInfo = info;
            }

            if (invalid == null) {
                info = new InfoElement(newID++, parentInfo.id, type, name[len], this);
            } else {
                info = invalid;
                info.parent = parentInfo.id;
                info.itype = type;
                if (isInTransaction == 1) {
                    info.modified = 1;
                    modifiedInfos.add(info);
                }
            }
            write(info, type, true);
            infos.put(info.id, info);
            if (parentInfo.first == null)
                parentInfo.first = info;
            else {
                for (next = parentInfo.first; next.next != null; next = next.next) {}
                next.next = info;
            }
        } else {
            // Inside a transaction the node is copied to a new version and the old one is kept
            // until commit or rollback; outside, it is rewritten in place with isNew false.
            if (isInTransaction == 1)
                info = copyInfo(info, 0, null, info.parent);
            write(info, type, false);
        }
    }

    /**
     * Writes the name and the value of info to new data space, frees the old range for an existing
     * node, then writes its index entry. newLen is the record length, nameL plus the value bytes,
     * e.g. 5 + 4 = 9 for an int named "abc".
     */
    protected void write(InfoElement info, int type, boolean isNew) throws IOException {
        OutputStream dataOut = writePrepare(info, type, isNew);

        boolean data_flushed = false;
        int newLen = 0;
        long newAddress = 0;
        if ((type & 1) == 0) { // not array
            switch (type) {
            case 10 : // boolean
                newLen = 1 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                dataOut.write(((Boolean)val).booleanValue() ? 1 : 0);
                break;
            case 12 : // byte
                newLen = 1 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                dataOut.write(((Byte)val).byteValue());
                break;
            case 6 : // short
                newLen = 2 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeShort(((Short)val).shortValue(), dataOut);
                break;
            case 14 : // char
                newLen = 2 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeChar(((Character)val).charValue(), dataOut);
                break;
            case 4 : // int
                newLen = 4 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeInt(val != null ?
                                     ((Integer)val).intValue() : i_val, dataOut);
                break;
            case 16 : // float
                newLen = 4 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeFloat(((Float)val).floatValue(), dataOut);
                break;
            case 8 : // long
                newLen = 8 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeLong(val != null ?
                                      ((Long)val).longValue() : l_val, dataOut);
                break;
            case 18 : // double
                newLen = 8 + info.nameL;
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeDouble(val != null ?
                                      ((Double)val).doubleValue() : d_val, dataOut);
                break;
            case 2 : // String
                // utflen includes the 2-byte length prefix that writeUTF writes.
                newLen = info.nameL + utflen((String)val);
                newAddress = getNewAddress(newLen);

                PDataStream.writeUTF(info.name, dataOut);
                PDataStream.writeUTF((String)val, dataOut);
                break;
            case 20 : // externalizable
                newAddress = info.address;
                try {

                    // The object is serialised to tmp first because its length decides the
                    // allocation; the bytes are flushed at once, and writeIndex then skips its own
                    // flush.
                    if (baos == null) {
                        if (tmp == null)
                            tmp = new ByteArrayOutputStream();
                        PDataStream.writeUTF(info.name, tmp);
                        ((Externalizable)val).writeObject(tmp);

                        byte[] data = tmp.toByteArray();
                        newLen = data.length;

                        newAddress = getNewAddress(newLen);
                        if (buff_datarf == null)
                            throw new IOException("Closed");
                        buff_datarf.write(data);
                        buff_datarf.flush();
                        data_flushed = true;
                    } else {
                        // After baos.write, the address held in info becomes newAddress, and
                        // info.address is put back to its previous value so that the release below
                        // frees the old range.
                        newLen = baos.write((Externalizable)val, info);
                        long tmpaddress = info.address;
                        info.address = newAddress;
                        newAddress = tmpaddress;
                    }
                } catch (IOException ioExc) {
                    log.error(logPrefix + "Error while writing externalizable object", ioExc);
                    throw ioExc;
                } catch (RuntimeException re) {
                    log.error(logPrefix + "Error while writing externalizable object", re);
                    throw re;
                } catch (Throwable t) {
                    log.error(logPrefix + "Error while writing externalizable object", t);
                    throw new IOException(t.getMessage());
                } finally {
                    if (tmp != null)
                        tmp.reset();
                }
                break;
            }
        } else {
            switch (type ^ 1) {
            case 10 : // boolean[]
                {
                    boolean[] booleans = ((boolean[])val);
                    newLen = booleans.length + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < booleans.length; i++)
                        dataOut.write(booleans[i] ? 1 : 0);
                }
                break;
            case 12 : // byte[]
                {
                    byte[] barr = ((byte[])val);
                    newLen = barr.length + info.nameL;
                    newAddress = getNewAddress(newLen);
                    PDataStream.writeUTF(info.name, dataOut);
                    dataOut.write(barr, 0, barr.length);
                }
                break;
            case 6 : // short[]
                {
                    short[] shorts = ((short[])val);
                    newLen = shorts.length * 2 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < shorts.length; i++) {
                        PDataStream.writeShort(shorts[i], dataOut);
                    }
                }
                break;
            case 14 : // char[]
                {
                    char[] chars = ((char[])val);
                    newLen = chars.length * 2 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < chars.length; i++)
                        PDataStream.writeChar(chars[i], dataOut);
                }
                break;
            case 4 : // int[]
                {
                    int[] arr = ((int[])val);
                    newLen = arr.length * 4 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < arr.length; i++)
                        PDataStream.writeInt(arr[i], dataOut);
                }
                break;
            case 16 : // float[]
                {
                    float[] floats = ((float[])val);
                    newLen = floats.length * 4 + info.nameL;
                    newAddress = getNewAddress(newLen);                    

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < floats.length; i++)
                        PDataStream.writeFloat(floats[i], dataOut);
                }
                break;
            case 8 : // long[]
                {
                    long[] longs = ((long[])val);
                    newLen = longs.length * 8 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < longs.length; i++) {
                        PDataStream.writeLong(longs[i], dataOut);
                    }
                }
                break;
            case 18 : // double[]
                {
                    double[] doubles = ((double[])val);
                    newLen = doubles.length * 8 + info.nameL;
                    newAddress = getNewAddress(newLen);                    

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < doubles.length; i++)
                        PDataStream.writeDouble(doubles[i], dataOut);
                }
                break;
            case 2 : // String[]
                {
                    String[] strings = ((String[])val);
                    // The extra 4 bytes hold the element count written before the strings.
                    newLen = info.nameL + 4;
                    for (int i = 0; i < strings.length; i++) {
                        newLen += utflen(strings[i]);
                    }
                    newAddress = getNewAddress(newLen);                    

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeInt(strings.length, dataOut);
                    for (int i = 0; i < strings.length; i++)
                        PDataStream.writeUTF(strings[i], dataOut);
                }
                break;
            }
        }
        // The old range is freed only after the new one was allocated, so the new value never
        // overwrites the old one before the index points to it.
        if (!isNew)
            addEmpty(info.address, info.length);

        writeIndex(info, type, isNew, data_flushed, newLen, newAddress);
    }

    /**
     * Computes nameL for new nodes and returns the stream the data goes to. In buffered mode it
     * records the buffer position of the coming type 2 record, which the buffer-read paths use
     * later.
     */
    private OutputStream writePrepare(InfoElement info, int type, boolean isNew) {
        if (isNew)
            info.nameL = utflen(info.name);
        if (baos == null || type == 20)
            return buff_datarf;

        info.dataIndex = baos.counter;
        info.dataIteration = baos.iteration;
        info.dataOff = baos.offset;
        return baos;
    }

    /**
     * Writes the 30-byte index entry: a new node reuses the most recently freed slot or appends
     * one, an existing node keeps its slot. It then updates info and extends indexL and dataL when
     * something was appended.
     */
    private void writeIndex(InfoElement info, int type, boolean isNew, boolean data_flushed, int newLen, long newAddress) throws IOException {
        FreeBlock b;
        long newIndexAddr = indexL;
        if (isNew) {
            if (freeIndex.size() > 0) {
                b = freeIndex.remove(freeIndex.size() - 1);
                newIndexAddr = b.address;
            }
        } else {
            newIndexAddr = info.indexAddr;
        }

        OutputStream indexOut;
        if (baos == null) {
            //the data may already be flushed while writing an externalizable object
            if (!data_flushed)
                buff_datarf.flush();

            // In unbuffered mode the data is flushed before the entry is written, so the entry
            // does not point at data still in a buffer.
            indexrf.seek(newIndexAddr);
            indexOut = buff_indexrf;
        } else {
            info.indexIndex = baos.counter;
            info.indexIteration = baos.iteration;
            info.indexOff = baos.offset;

            indexOut = baos;
            // Type 1 record: tag and 8-byte slot address, followed by the 30-byte entry written
            // below.
            baos.write(1);
            PDataStream.writeLong(newIndexAddr, baos); //seek to index
        }

        indexOut.write(1);
        PDataStream.writeInt(info.id, indexOut);
        PDataStream.writeInt(info.parent, indexOut);
        PDataStream.writeLong(newAddress, indexOut);
        PDataStream.writeLong(info.pid, indexOut);
        indexOut.write(type);
        PDataStream.writeInt(newLen, indexOut);

        if (baos == null)
            buff_indexrf.flush();

        info.address = newAddress;
        info.indexAddr = newIndexAddr;
        info.length = newLen;
        info.itype = type;

        // Only an entry appended at the end moves indexL, by one slot.
        if (info.indexAddr == indexL)
            indexL += 30;
        if (info.address == dataL)
            dataL += info.length;
        if (info.deleted)
            info.deleted = false;
    }

    /**
     * First-fit allocation: takes the front of the first free block large enough, else the end of
     * the data file, subject to maxL. Example: free {10,5},{40,20} and 8 bytes gives 40, leaving
     * {48,12}.
     */
    long getNewAddress(int newLength) throws IOException {
        long address = 0;
        boolean found = false;
        if (free.size() > 0) {
            for (int i = 0; i < free.size(); i++) {
                FreeBlock b = free.get(i);
                if (b.size >= newLength) {
                    address = b.address;
                    if (b.size > newLength) {
                        b.size -= newLength;
                        b.address += newLength;
                    } else {
                        free.remove(i);
                    }
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            if (maxL != 0L && dataL + indexL + newLength > maxL) {
                throw new IOException("DB max reached");
            }
            address = dataL;
        }

        if (baos == null) {
            datarf.seek(address); //new position
        } else {
            // Type 2 record header: tag, 8-byte address, 4-byte length, 13 bytes before the data.
            baos.write(2);
            PDataStream.writeLong(address, baos); //seek to address
            PDataStream.writeInt(newLength, baos);
        }

        return address;
    }

    /**
     * Returns a stream over a node's value while it is still in the unsaved buffers, or null when
     * it must be read from the file. The check is repeated under the baos lock because save may
     * advance stored or iteration in between.
     */
    InputStream streamFromBuffer(InfoElement info) {
        InputStream is = null;
        if ((info.dataOff != -1) && (info.dataIteration == baos.iteration)
            && (info.dataIndex >= baos.stored)) {
            baos.lock();
            if (info.dataIteration == baos.iteration
                && info.dataIndex >= baos.stored) {
                ArrayList<byte[]> buffers = null;
                byte[] buffer;
                // Skips the 13-byte record header and the name; an offset past the buffer's end
                // moves to the next buffer.
                int read_off = info.dataOff + 13 + info.nameL;
                int len;
                int index = info.dataIndex - baos.stored;
                if (read_off >= baos.buffer.length) {
                    index++;
                    read_off -= baos.buffer.length;
                }
                len = info.length - info.nameL;
                // Number of extra buffers the value spans. Example with 4096-byte buffers:
                // read_off 4000 and len 200 give 4200/4097 = 1 extra buffer; len 96 gives 0.
                int vector_size = (len + read_off) / (baos.buffer.length + 1);
                if (vector_size == 0) {
                    // A buffer index equal to the list size is the buffer still being filled;
                    // shared then stops save from reusing that array while the stream reads it.
                    if (baos.buffers != null && index != baos.buffers.size())
                        buffer = baos.buffers.get(index);
                    else {buffer = baos.buffer;baos.shared=true; }
                } else {
                    buffer = baos.buffers.get(index++);
                    buffers = new ArrayList<byte[]>(vector_size);
                    for (int i = 0; i < vector_size - 1; i++) {
                        buffers.add(baos.buffers.get(index++));
                    }
                    if (index == baos.buffers.size()) {
                        buffers.add(baos.buffer);
                        baos.shared = true;
                    } else {
                        buffers.add(baos.buffers.get(index++));
                    }
                }
                bais.init(buffer, read_off, len, buffers);
                is = bais;
            }   
            baos.unlock();
        }
        return is;
    }

    protected Object getValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            // Returns null for a missing path or an empty node.
            return (c[0] != name.length && name[c[0]] != null)
                || info.itype == 0
                ? null
                : getValue(info);
        } finally {
            if (locked)
                unlock();
        }
    }

    protected double getDoubleValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            return getDoubleValue(findInfo(root, name, 18));
        } finally {
            if (locked)
                unlock();
        }
    }

    protected long getLongValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            return getLongValue(findInfo(root, name, 8));
        } finally {
            if (locked)
                unlock();
        }
    }


    protected int getIntValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            return getIntValue(findInfo(root, name, 4));
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * Returns the node at the path, checking its type unless itype is -1; a missing node or a
     * wrong type throws IllegalArgumentException.
     */
    private final InfoElement findInfo(String root, String[] name, int itype) {
        int[] c = new int[] { 0 };
        InfoElement info = find(root, name, c);
        boolean exists = (c[0] == name.length || name[c[0]]==null);
        if (!exists)
            throw new IllegalArgumentException("The node doesn't exist");
        if (itype != -1 && info.itype != itype)
            throw new IllegalArgumentException(NLS.fmt("The node is not the expected type {0} but {1}", Integer.toString(itype), Integer.toString(info.itype)));
        return info;
    }

    /**
     * Reads from the buffers when the value is still there, otherwise from the file starting after
     * the name; shared is reset afterwards so that save may reuse the buffer.
     */
    Object getValue(InfoElement info) throws IOException {
        if (info.itype == 20)
            throw new IllegalArgumentException("Node Is Externalizable");
        Object result;
        InputStream is = streamFromBuffer(info);

        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = readVal(info.itype, info.length - info.nameL, proxy_read_datarf);
        } else {
            result = readVal(info.itype, info.length - info.nameL, is);
            is.close();
            ((ByteArrayOS)baos).shared = false;
        }
        return result;
    }

    int getIntValue(InfoElement info) throws IOException {
        if (info.itype != 4)
            throw new IllegalArgumentException("Node Is Not Integer");

        int result;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = PDataStream.readInt(proxy_read_datarf);
        } else {
            result = PDataStream.readInt(is);
            is.close();
            ((ByteArrayOS)baos).shared = false;
        }
        return result;
    }

    long getLongValue(InfoElement info) throws IOException {
        if (info.itype != 8)
            throw new IllegalArgumentException("Node Is Not Long");

        long result;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = PDataStream.readLong(proxy_read_datarf);
        } else {
            result = PDataStream.readLong(is);
            is.close();
            ((ByteArrayOS)baos).shared = false;
        }
        return result;
    }

    double getDoubleValue(InfoElement info) throws IOException {
        if (info.itype != 18)
            throw new IllegalArgumentException("Node Is Not Double");

        double result;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = PDataStream.readDouble(proxy_read_datarf);
        } else {
            result = PDataStream.readDouble(is);
            is.close();
            ((ByteArrayOS)baos).shared = false;
        }
        return result;
    }

    protected int getValue(String root, String[] name, byte[] byteArray, int off, int len) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            if (len < 0 || len > byteArray.length - off)
                throw new IndexOutOfBoundsException();
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            return (c[0] != name.length && name[c[0]] != null)
                || info.itype == 0
                ? -1
                : getValue(info, byteArray, off, len);
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * Reads at most the value's size into byteArray and returns the count the stream delivered.
     */
    int getValue(InfoElement info, byte[] byteArray, int off, int len) throws IOException {
        int read;
        if (len > info.length - info.nameL)
            len = info.length - info.nameL;

        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            read = proxy_read_datarf.read(byteArray, off, len);
        } else {
            read = is.read(byteArray, off, len);
            is.close();
            ((ByteArrayOS)baos).shared = false;
        }
        return read;
    }

    protected void getValue(String root, String[] name, Externalizable val) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null)
                throw new IllegalArgumentException("No Such Node");
            getValue(info, val);
        } finally {
            if (locked)
                unlock();
        }
    }

    protected void getValue(String root, String[] name, Externalizable[] val) throws IOException {
        ExternalizableArray result = new ExternalizableArray(val);
        getValue(root, name, result);
    }

    /**
     * Fills val from the stored bytes. The stream is passed to readObject, so a fresh reader or
     * bais is installed before the call, and later reads do not use the stream val holds.
     */
    void getValue(InfoElement info, Externalizable val) throws IOException {
        if (info.itype == 0)
            throw new IllegalArgumentException("Node Is Empty");

        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, info.length - info.nameL);
            is = proxy_read_datarf;
            //Create new proxy - the old is still used
            proxy_read_datarf = new RASInProxy(proxy_read_datarf);
        } else {
            //the current stream is handed to readObject, so use a new one from now on
            bais = new ByteArrayIS();
        }
        try {
            val.readObject(is);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exc) {
            throw exc instanceof IOException
                ? (IOException)exc
                : new IOException(exc.toString());
        } finally {
            is.close();
            if (baos != null)
                ((ByteArrayOS)baos).shared = false;
        }
    }

    /**
     * Decodes a value of the given type from is. Array lengths are derived from the byte count,
     * e.g. 12 bytes of int[] give 3 ints; String[] reads its count prefix instead. Unknown types
     * throw.
     */
    private Object readVal(int type, int length, InputStream is) throws IOException {
        if ((type & 1) == 0) { // not array
            switch (type) {
            case 10 : // boolean
                {
                    int b = is.read();
                    Boolean bb = b == 1 ? Boolean.TRUE : Boolean.FALSE;
                    return bb;
                }
            case 12 : // byte
                {
                    Byte by = new Byte((byte)is.read());
                    return by;
                }
            case 6 : // short
                {
                    Short sh = new Short(PDataStream.readShort(is));
                    return sh;
                }
            case 14 : // char
                {
                    Character c = new Character(PDataStream.readChar(is));
                    return c;
                }

            case 4 : // int
                {
                    Integer i = new Integer(PDataStream.readInt(is));
                    return i;
                }
            case 16 : // float
                {
                    Float fl = new Float(PDataStream.readFloat(is));
                    return fl;
                }
            case 8 : // long
                {
                    Long l = new Long(PDataStream.readLong(is));
                    return l;
                }
            case 18 : // double
                {
                    Double d = new Double(PDataStream.readDouble(is));
                    return d;
                }
            case 2 : // String
                {
                    return PDataStream.readUTF(is);
                }
            }
        } else {
            switch (type ^ 1) {
            case 10 : // boolean[]
                {
                    boolean[] booleans = new boolean[length];
                    for (int i = 0; i < booleans.length; i++)
                        booleans[i] = is.read() == 1;
                    return booleans;
                }
            case 12 : // byte[]
                {
                    byte[] bytes = new byte[length];
                    is.read(bytes, 0, bytes.length);
                    return bytes;
                }
            case 6 : // short[]
                {
                    short[] shorts = new short[length / 2];
                    for (int i = 0; i < shorts.length; i++)
                        shorts[i] = PDataStream.readShort(is);
                    return shorts;
                }
            case 14 : // char[]
                {
                    char[] chars = new char[length / 2];
                    for (int i = 0; i < chars.length; i++) {
                        chars[i] = PDataStream.readChar(is);
                    }
                    return chars;
                }
            case 4 : // int[]
                {
                    int[] ints = new int[length / 4];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = PDataStream.readInt(is);
                    }
                    return ints;
                }
            case 16 : // float[]
                {
                    float[] floats = new float[length / 4];
                    for (int i = 0; i < floats.length; i++)
                        floats[i] = PDataStream.readFloat(is);
                    return floats;
                }
            case 8 : // long[]
                {
                    long[] longs = new long[length / 8];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = PDataStream.readLong(is);
                    }
                    return longs;
                }
            case 18 : // double[]
                {
                    double[] doubles = new double[length / 8];
                    for (int i = 0; i < doubles.length; i++)
                        doubles[i] = PDataStream.readDouble(is);
                    return doubles;
                }
            case 2 : // String[]
                {
                    int len = PDataStream.readInt(is);
                    String[] strings = new String[len];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = PDataStream.readUTF(is);
                    }
                    return strings;
                }
            }
        }
        throw new IOException(NLS.fmt("Bad type: {0}", Integer.toString(type)));
    }

    /**
     * Returns the existing node with its path set, or, for a missing path, a new node outside the
     * tree that still takes an id from newID.
     */
    protected DBNode getNode(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null)
                info = new InfoElement(newID++, root, name, this);
            else
                info.setPath(root, name, 0, false);
            return info;
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * True when find matched every path element; a path that ends at a null element counts as
     * complete.
     */
    protected boolean isPresent(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            int[] c = new int[] { 0 };
            find(root, name, c);
            return (c[0] == name.length || name[c[0]] == null);
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * Masking with 0x7e clears the array bit, so int[] (5) reports 4.
     */
    protected byte getType(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null)
                throw new IOException("No Such Node");
            return (byte)(info.itype & 0x7e);
        } finally {
            if (locked)
                unlock();
        }
    }

    protected boolean isArray(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null)
                throw new IOException("No Such Node");
            return (info.itype & 1) != 0;
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * Deletes the node at the path and its subtree; an empty name deletes every child of root, or
     * every top-level node when root is null.
     */
    protected void delete(String root, String[] name) throws IOException {
        boolean locked = lock();
        boolean b_locked = false;
        try {
            joinTransaction(true, true);
            if (debug)
                begin();

            if (baos != null) {
                baos.lock();
                b_locked = true;
            }
            InfoElement info, toDelete;
            int[] c = new int[] { 0 };
            info = find(root, name, c);
            if (name == null || name.length == 0) {
                toDelete = root == null ? first 
                    : (info == null ? null : info.first);
                while (toDelete != null) {
                    // Iteration continues through toDelete.next because unlinking changes only the
                    // predecessor's links, not the removed node's next.
                    removeInfo(toDelete, true);
                    toDelete = toDelete.next;
                }
            } else if (info != null && (c[0] == name.length || name[c[0]] == null)) {
                removeInfo(info, true);
            }
        } finally {
            if (debug)
                end(0, root);
            if (b_locked)
                baos.unlock();
            modify();
            if (locked)
                unlock();
        }
    }

    /**
     * Marks the index slot deleted (tag 0 written directly, or a type 3 record queued), then frees
     * the data range and the index slot.
     */
    private void delInfo(InfoElement info) throws IOException {
        if (baos == null) {
            indexrf.seek(info.indexAddr);
            indexrf.write(0);
        } else {
            baos.write(3);
            PDataStream.writeLong(info.indexAddr, baos);
        }
        info.deleted = true;
        addEmpty(info.address, info.length);
        freeIndex.add(new FreeBlock(info.indexAddr, 0));
    }

    /**
     * Removes the node, and its descendants first when subtree is set. Inside an active
     * transaction, a node not created by it is only marked for removal (modified 2) until commit;
     * otherwise it is unlinked and freed, and any original version is put back into infos.
     */
    void removeInfo(InfoElement info, boolean subtree) throws IOException {
        if (subtree) {
            for (InfoElement child = info.first; child != null;) {
                removeInfo(child, true);
                child = child.next;
            }
        }

        if (isInTransaction != 1 || info.modified == 1) {
            if (infos.get(info.id) == info) {
                infos.remove(info.id);
            }
            if (info.originalInfo != null) {
                infos.put(info.id, info.originalInfo);
            }
            removeFromInfos(info);
            delInfo(info);
            info.modified = 0;
            info.originalInfo = null;
        } else {
            info.modified = 2;
            modifiedInfos.add(info);
        }
    }

    /**
     * Nodes are matched by id and modified together because a transaction can keep two versions
     * with the same id in one sibling list.
     */
    private void removeFromInfos(InfoElement info) {
        InfoElement parent = (InfoElement)infos.get(info.parent);
        if (parent == null) {
            if (first.id == info.id && first.modified == info.modified) {
                first = info.next;
            } else {
                removeFromList(first, info);
            }
        } else if (parent.first.id == info.id && parent.first.modified == info.modified) {
            parent.first = info.next;
        } else {
            removeFromList(parent.first, info);
        }
    }

    /**
     * Unlinks info from the list that follows list; the head itself is handled by the caller.
     */
    private void removeFromList(InfoElement list, InfoElement info) {
        while (list.next != null) {
            if (list.next.id == info.id && list.next.modified == info.modified) {
                list.next = info.next;
                break;
            }
            list = list.next;
        }
    }

    /**
     * This method is used to define if such info exists
     * @param c array containing the position in the name
     * of the first element that wasn't found
     */
    InfoElement find(String root, String[] name, int[] c) {
        // Example: with a/b present, root null and name {a,b,c}, this returns b with c[0]=2; with
        // all elements found c[0] equals name.length. A top-level match also needs getValidityCode
        // to report NODE_VALID.
        InfoElement info = first;
        boolean found = false;
        int begin = 0;
        if (root == null) {
            if (name == null || name.length == 0)
                return null;
            root = name[0];
            begin = 1;
        }
        for (; info != null; info = info.next) {
            if (debug && info.name == null)
                throw info.debugException;
            if (info.name.equals(root) && info.getValidityCode(false) == InfoElement.NODE_VALID) {
                found = true;
                break;
            }
        }

        if (!found || info == null)
            return null;

        if (name != null && name.length != 0)
            for (InfoElement subinfo; (c[0] = begin) < name.length && name[c[0]] != null; ) {
                if ((subinfo = info.find0(name[c[0]])) == null) {
                    return info;
                }
                info = subinfo;
                begin++;
            }
        return info;
    }

    /**
     * Names of the valid top-level nodes, in list order.
     */
    List getNodes() {
        ArrayList nodes = new ArrayList(4);
        for (InfoElement info = first; info != null; info = info.next) {
            if (debug && info.name == null)
                throw info.debugException;
            if (info.isValid())
                nodes.add(info.name);
        }
        return nodes;
    }

    /**
     * Lists the names of the children at the path, filtered by listWhat: only empty nodes, only
     * value nodes, or all. An empty path with no root lists the top-level nodes, and a missing
     * path gives an empty array.
     */
    protected String[] list(String root, String[] name, byte listWhat) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed)
                throw new IOException("DB Closed.");
            InfoElement info, next;
            int[] c = new int[] { 0 };
            info = find(root, name, c);
            if (info == null) {
                if (root == null && name.length == 0)
                    next = first;
                else
                    return DBWrapper.EMPTY_STRING_ARRAY;
            } else if (c[0] < name.length && name[c[0]] != null) {
                return DBWrapper.EMPTY_STRING_ARRAY;
            } else {
                next = info.first;
            }
            ArrayList<String> v = new ArrayList<String>();
            for (; next != null; next = next.next) {
                //0 - empty children, 1 - value children, 2 - all children
                if ((listWhat == DB.TYPE_NODE && next.itype == 0)
                    || (listWhat == DB.TYPE_LEAF && next.itype != 0)
                    || (listWhat == DB.TYPE_ALL)) {
                    if (next.isValid())
                        v.add(next.name);
                }
            }
            String[] listed = new String[v.size()];
            v.toArray(listed);
            return listed;
        } finally {
            if (locked)
                unlock();
        }
    }

    /**
     * Copies each node that has a value into the path relPath under root and recurses into valid
     * children, extending relPath by one name and trimming it afterwards.
     */
    private void moveToRoot0(String root, DBNode cr, List relPath) throws IOException {
        Object value = cr.getValue();
        if (value != null) {
            String[] spath = new String[relPath.size()];
            for (int j = 0; j < relPath.size(); j++) 
                spath[j] = (String)relPath.get(j);
            setValue(root, spath, value, cr.getType(), null);
        }
        for (DBNode child = cr.firstChild(); child != null; child = child.next()) {
            if (!child.isValid())
                continue;
            relPath.add(child.getName());
            moveToRoot0(root, child, relPath);
            relPath.remove(relPath.size() - 1);
        }
    }

    /**
     * Copies the subtree at name to a path starting with its last element, then deletes the
     * original; paths shorter than 2 elements are left alone.
     */
    protected void moveToRoot(String root, String[] name) throws IOException {
        if (name.length < 2)
            return;
        List relPath = new ArrayList(2);
        relPath.add(name[name.length - 1]);
        DBNode cr = getNode(root, name);
        moveToRoot0(root, cr, relPath);
        delete(root, name);
    }

    /**
     * Moves a node under newparent. Outside a transaction the node is relinked and only its index
     * entry is rewritten, at the same slot with the same data. Inside a transaction a copy holding
     * the value is created under the new parent.
     */
    protected void move(String root, String[] name, String[] newparent) throws IOException {
        boolean locked = lock();
        boolean b_locked = false;
        try {
            joinTransaction(true, true);
            if (closed)
                throw new IOException("DB Closed.");
            if (name.length == 0 || name[0] == null)
                throw new IOException("Can't move root");
            if (debug)
                begin();
            int[] c = new int[] { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null)
                throw new IOException("No Such Node");
            c[0] = 0;
            InfoElement newParent = find(root, newparent, c);
            if (c[0] != newparent.length && newparent[c[0]] != null)
                throw new IOException("The parent node doesn't exist!");

            if (isInTransaction == 1) {
                Object value = info.itype == 0 ? null
                    : getValue(info);
                if (baos != null) {
                    baos.lock();
                    b_locked = true;
                }
                copyInfo(info, info.itype, value, newParent.id);
                return;
            }
            removeFromInfos(info);

            info.parent = newParent.id;
            info.next = newParent.first;
            newParent.first = info;
            writeIndex(info, info.itype, false, true, info.length, info.address);
            if (baos == null)
                synchFD();
        } finally {
            if (debug)
                end(0, root);
            if (b_locked)
                baos.unlock();
            modify();
            if (locked)
                unlock();
        }
    }

    /**
     * Replays the buffered records into the files. First, under the DB lock, it claims bit 8 or
     * waits for the holder (unless waitToSave is false), and returns when nothing is pending. It
     * then repeatedly takes the not yet written bytes from baos and writes them out without the DB
     * lock, so writers can keep appending.
     */
    protected void save(boolean waitToSave) {
        int size;
        boolean s_locked = false;
        for (;;) {
            int index = 0;
            int offset = 0;

            boolean locked = lock();
            try {
                // s_locked means this call already holds bit 8 from an earlier round, so it must
                // not wait on itself.
                while (!s_locked && (modified & 8) != 0) {
                    if (!waitToSave)
                        return;
                    unlock();
                    synchronized(this) {
                        try {
                            waiting++;
                            this.wait();
                        } catch (Exception exc) {}
                        waiting--;
                    }
                    lock();
                }
                // No changes since the last round: clears the scheduling bits, wakes waiting
                // savers, and finishes.
                if ((modified & 1) == 0) {
                    modified &=~(4 | 8 | 16);
                    synchronized(this) {
                        if (waiting > 0)
                            this.notifyAll();
                    }
                    if (debug)
                        log.debug(logPrefix + "[DB] All stored ", null);
                    return;
                }
                modified |= 8;
                modified &= ~1;
                s_locked = true;
            } finally {
                if (locked)
                    unlock();
            }

            //swap the buffers
            for (;;) {

                ByteArrayOS out, out2;
                baos.lock();
                try {
                    // index counts the full buffers already replayed and offset the bytes already
                    // replayed in the buffer being filled; no new buffer and no new byte means
                    // everything is written.
                    if ((size = baos.counter - baos.stored) == index) {
                        if (baos.offset == offset) {
                            // A reader still holds the current array, so a new one is allocated
                            // instead of overwriting it.
                            if (baos.shared) {
                                baos.buffer = new byte[4096];
                                baos.shared = false;
                            }

                            out = baos;
                            out2 = baos;
                            baos.offset = 0;
                            out2.counter = 0;
                            out.stored = 0;

                            // Everything is on disk: counters reset and iteration advances, so
                            // buffer positions recorded in nodes no longer match and reads go to
                            // the files.
                            baos.iteration++;
                            baos.buffers = null;
                            break;
                        }
                        if (debug)
                            log.debug(logPrefix + NLS.fmt("[DB] Start storing {0} bytes", Integer.toString(baos.offset - offset)), null);
                        save_bais.init(baos.buffer, offset, (baos.offset) - offset, null);
                        baos.stored += index;
                        index = 0;
                        baos.buffers = null;
                    } else {
                        ArrayList<byte[]> buffers = new ArrayList<byte[]>(size - index);
                        byte[] tosynch = baos.buffers.get(index);
                        // Snapshot length: the rest of the first unsaved buffer, each further full
                        // buffer, and the filled part of the current one.
                        int len = baos.buffer.length - offset;
                        int i;
                        for (i = index + 1; i < size; i++) {
                            buffers.add(baos.buffers.get(i));
                            len += baos.buffer.length;
                        }
                        if (baos.offset != 0) {
                            buffers.add(baos.buffer);
                            len += baos.offset;
                        }
                        if (debug)
                            log.debug(logPrefix + NLS.fmt("[DB] Start storing {0} bytes", Integer.toString(len)), null);
                        save_bais.init(tosynch, offset, len, buffers);

                        // Buffers before index were replayed in the previous round and are
                        // dropped; index then counts the ones this round takes.
                        baos.stored += index;
                        for (int j = index - 1; j >= 0; j--) {
                            baos.buffers.remove(j);
                        }
                        index = i - index;
                    }
                    offset = baos.offset;

                } finally {
                    baos.unlock();
                }
                int b, len;
                long address;
                long time = 0;
                try {
                    while ((b = save_bais.read()) != -1) {
                        if (debug)
                            time = Time.getTick();
                        
                        switch (b) {
                        case 1:
                            //index entry added or replaced
                            address = PDataStream.readLong(save_bais); //index address
                            seek(address, indexL, indexrf, true);
                            if (debug) 
                                log.debug(NLS.fmt("[DB] Storing 30 bytes in index. eof: {0}", 
                                                  indexrf.getFilePointer() >= indexrf.length()
                                                  ? Boolean.TRUE : Boolean.FALSE), null);
                            save_bais.save(30, indexrf);
                            break;
                        case 2:
                            //data added
                            address = PDataStream.readLong(save_bais); //data address

                            // With a shared data handle, readers use the same file pointer, so the
                            // DB lock is taken around the seek and write.
                            locked = singleDataRF && lock();
                            try {
                                seek(address, dataL, datarf, false);
                                len = PDataStream.readInt(save_bais); //length
                                if (debug)
                                    log.debug(logPrefix + NLS.fmt("[DB] Storing {0} bytes in data. eof: {1}", 
                                                                  Integer.toString(len),
                                                                  datarf.getFilePointer() >= datarf.length()
                                                                  ? Boolean.TRUE : Boolean.FALSE), null);

                                save_bais.save(len, datarf);
                            } finally {
                                if (locked)
                                    unlock();
                            }
                            break;
                        case 3:
                            //index entry deleted
                            address = PDataStream.readLong(save_bais); //index address
                            seek(address, indexL, indexrf, true);
                            if (debug)
                                log.debug(NLS.fmt("[DB] Storing 1 bytes in index (del index block). eof: {0}",
                                                  indexrf.getFilePointer() >= indexrf.length()
                                                  ? Boolean.TRUE : Boolean.FALSE), null);
                            indexrf.write(0);
                            break;
                        default:
                        }
                        if (debug)
                            log.debug(logPrefix + NLS.fmt("[DB] done for {0}", Long.toString(Time.getTick() - time)), null);
                    }
                } catch (Throwable ioExc) {
                    // On an IO error the flags are cleared and waiters woken; records not yet
                    // replayed stay unwritten.
                    log.error(logPrefix + "IO Error", ioExc);
                    modified &=~(4 | 8 | 16);
                    synchronized(this) {
                        if (waiting > 0)
                            this.notifyAll();
                    }
                    if (debug) {
                        log.debug(logPrefix + NLS.fmt("[DB] done for {0}", Long.toString(Time.getTick() - time)), null);
                        log.debug(logPrefix + "[DB] All stored ", null);
                    }
                    return;
                }
                // Each replayed batch is synced before the next snapshot.
                synchFD();
            }
        }
    }

    /**
     * Byte length of str in writeUTF format, including the 2-byte length prefix: chars 1..0x7F
     * take 1 byte, 0 and up to 0x7FF take 2, the rest take 3. Example: "aé" gives 2 + 1 + 2 = 5.
     */
    private short utflen(String str) {
        int strlen = str.length();
        //two bytes for the length
        short utflen = 2;

        int c;
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                utflen += 1;
            else if (c > 0x07FF)
                utflen += 3;
            else
                utflen += 2;
        }
        return utflen;
    }

    /**
     * Takes the DB lock without waiting; returns false if it is held by any thread, including this
     * one, or if the thread was interrupted.
     */
    synchronized boolean tryLock() {
        if (Thread.interrupted())
            return false;
        if (locked)
            return false;
        locker = Thread.currentThread();
        if (debug)
            log.debug(logPrefix + NLS.fmt("[DB {0}] locked. Thread: {1}", root, Thread.currentThread()), null);
        locked = true;
        return true;
    }

    /**
     * Waits for the lock and returns true once taken, or returns false at once if this thread
     * already holds it, so nested calls do not release the outer hold.
     */
    synchronized boolean lock() {
        while (locked) {
            try {
                if (locker != Thread.currentThread()) {
                    lwaiting++;
                    this.wait();
                    lwaiting--;
                } else {
                    return false;
                }
            } catch (Throwable exc) {
                lwaiting--;
            }
        }
        locker = Thread.currentThread();
        if (debug)
            log.debug(logPrefix + NLS.fmt("[DB {0}] locked. Thread: {1}", root, Thread.currentThread()), null);
        locked = true;
        return true;
    }

    /**
     * Releases the lock if held; only the owning thread may release it, and waiting threads are
     * woken.
     */
    synchronized void unlock() {
        if (locker == null)
            return;

        if (locker != Thread.currentThread())
            throw new Error("Illegal Lock Usage : Only the lock owner thread can unlock the DB!");
        locked = false;
        locker = null;

        if (debug)
            log.debug(logPrefix + "[DB] Unlocked.", null);

        if (lwaiting > 0) {
            this.notifyAll();
        }
    }

    /**
     * Logs the tree, indented by depth, with values of non-empty, non-externalizable nodes,
     * followed by both free lists.
     */
    protected void dumpAll() {
        log.debug("******* Dump Begin *******", null);
        InfoElement info = first;
        String off = "";
        for (; info != null; info = info.next) {
            print(info, off);
        }
        FreeBlock b;
        for (int i = 0; i < free.size(); i++) {
            b = free.get(i);
            log.debug("FREE address: " + b.address + " size: " + b.size, null);
        }
        for (int i = 0; i < freeIndex.size(); i++) {
            b = freeIndex.get(i);
            log.debug("FREE IND address: " + b.address + " size: " + b.size, null);
        }
        log.debug("******* Dump End *******", null);
    }

    private void print(InfoElement info, String off) {
        log.debug(off + " INFO name: " + info.name + 
                        " id: " + info.id + " parent: " + info.parent + " length: " + info.length + " addr: " + info.address + " indexAddr: " + info.indexAddr + " pid: " + info.pid, null);
        if (info.itype != 0 && info.itype != 20) {
            try { 
                log.debug(off + "Data is: " + getValue(info), null);
            } catch (IOException e) {
                log.warning(NLS.fmt("Error while getting value for InfoElement {0}", info.toString()), e);
            }
        }
        off += "  ";
        for (info = info.first; info != null; info = info.next) {
            print(info, off);
        }
    }

    /**
     * begin stores the start tick for end, which logs the elapsed time as a write (0), store (1)
     * or defragment (2) time.
     */
    void begin() {
        time = Time.getTick();
    }

    void end(int type, String root) {
        log.debug((type == 2 ? "[DB] Defragment time " : type == 1 ? "[DB] Store time " : "[DB] Write time ") + (Time.getTick() - time) + " BID: " + root + " : " + Thread.currentThread() + " modified:" + modified, null);
        if (strace)
            new Exception("***").printStackTrace();
    }

    long time;

    //Transaction support
    long currentTransactionPid = -1;
    /**
     * 0 no transaction, 1 a transaction is active, 2 commit or rollback is resolving it, which
     * makes removeInfo really delete.
     */
    int isInTransaction = 0;
    /**
     * Nodes created (modified 1) or marked for removal (modified 2) by the active transaction;
     * commit and rollback walk it newest first.
     */
    ArrayList<InfoElement> modifiedInfos = new ArrayList<InfoElement>();
    /**
     * Pids waiting for the DB, in arrival order; -2 stands for a call outside any transaction. Its
     * monitor also serves as the wait and notify object.
     */
    private LinkedList transactionQueue = new LinkedList();
    private static int transactionTimeout = 5000;

    static {
        // Read once when the class loads: transaction wait timeout, rename mode and the two buffer
        // limits used by modify.
        BundleContext bc = FrameworkUtil.getBundle(DBImpl.class).getBundleContext();
        transactionTimeout = PropertyUtils.getInteger(bc, "mbs.db.transaction.timeout", 5000);
        useRename = !PropertyUtils.getBoolean(bc, "mbs.storage.norename");

        ByteArrayOS.max1 = PropertyUtils.getInteger(bc, "mbs.db.maxBuffers1", 50);
        ByteArrayOS.max2 = PropertyUtils.getInteger(bc, "mbs.db.maxBuffers2", 200);
    }

    /**
     * Used in transaction only
     */
    InfoElement copyInfo(InfoElement info, int type, Object value, int parent) throws IOException {
        // Creates a new version of info with the same id under parent, holding value in new data
        // space. The val fields are saved and restored around write because write reads them. The
        // old version is marked for removal, and originalInfo keeps the committed version for
        // rollback.
        Object val = this.val;
        int ival = i_val;
        long lval = l_val;
        double dval = d_val;
        InfoElement newInfo = new InfoElement(info.id, parent, type, info.name, this);
        this.val = value;
        try {
            write(newInfo, type, true);
        } finally {
            this.val = val;
            i_val = ival;
            l_val = lval;
            d_val = dval;
        }
        newInfo.first = info.first;
        newInfo.originalInfo = info.modified == 1
                                            ? info.originalInfo
                                            : info;

        removeInfo(info, false);
        infos.put(newInfo.id, newInfo);

        insertInTree(newInfo);
        return newInfo;
    }

    /**
     * Returns the caller's transaction only when the manager reports status 0 for it.
     */
    TransactionContext getTransaction() {
        if (activator.transMan != null) {
            TransactionContext transaction = activator.transMan.getTransaction();
            if (transaction != null && transaction.getStatus() == 0) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * Admits the caller in queue order. A call outside any transaction passes straight through
     * unless it writes while a transaction is active, and the active transaction passes straight
     * through. Others queue, release the DB lock while waiting and take it back. A transaction
     * admitted here stores its pid in the index header so that a crash can be detected at startup.
     */
    void joinTransaction(boolean locked, boolean write) throws IOException {
        synchronized(transactionQueue) {
            TransactionContext transaction = getTransaction();
            long pid = transaction == null
                                       ? -2
                                       : transaction.getPid();
            if ((pid == -2 && (isInTransaction == 0 || !write))
                || pid == currentTransactionPid)
                return;

            if (pid != -2) {
                transaction.join(this);
            }

            transactionQueue.add(new Long(pid));
            if (locked)
                unlock();

            if (pid != ((Long)transactionQueue.getFirst()).longValue()) {
                waitTransaction(pid);
            }

            if (locked)
                lock();

            if (pid == -2) {
                //non transactional usage
                transactionQueue.removeFirst();
                transactionQueue.notify();
            } else {
                isInTransaction = 1;
                currentTransactionPid = pid;
                try {
                    indexrf.seek(0);
                    writeLong(indexrf, pid);
                } catch (IOException e1) {
                    log.error(logPrefix + "Failed to write in index file", e1);
                }
            }
        }
    }

    /**
     * Waits in steps of transactionTimeout; if a transaction is active after a wake, the caller
     * leaves the queue and fails, otherwise it returns once its pid is at the head and passes the
     * wake-up on if not.
     */
    private void waitTransaction(long transaction) throws IOException {
        for (;;) {
            try {
                transactionQueue.wait(transactionTimeout);
            } catch (InterruptedException e) {
                log.error(logPrefix + "Transaction interrupted", e);
            }
            if (isInTransaction > 0) {
                transactionQueue.remove(new Long(transaction));
                throw new IOException("The DB is not able to execute this operation!");
            } else if (transaction == ((Long)transactionQueue.getFirst()).longValue()) {
                return;
            }
            transactionQueue.notify();
        }
    }

    /**
     * Ends the transaction: clears its node list, removes it from the queue head, writes -1 into
     * the header unless closed, and wakes the next waiter.
     */
    private void stopTransaction() {
        synchronized(transactionQueue) {
            modifiedInfos = new ArrayList<InfoElement>();
            transactionQueue.removeFirst();
            isInTransaction = 0;
            currentTransactionPid = -1;

            if (!closed) {
                try {
                    indexrf.seek(0);
                    writeLong(indexrf, -1);
                } catch (IOException e1) {
                    log.error(logPrefix + "Failed to write in index file", e1);
                }
            }
            transactionQueue.notify();
        }
    }

    public void prepare(TransactionContext transaction) throws Exception {
        // Nothing to do
    }

    /**
     * Commit removes the old versions marked 2 and clears the marks on all tracked nodes, then
     * saves buffered records before the header is reset.
     */
    public void commit(TransactionContext transaction) {
        if (closed) {
            stopTransaction();
            return;
        }

        boolean locked = false;
        try {
            if (baos != null) {
                baos.lock();
                locked = true;
            }
            isInTransaction = 2;
            for (int i = modifiedInfos.size() - 1; i >= 0; i--) {
                InfoElement info = modifiedInfos.get(i);
                if (info != null) {
                    if (info.modified == 2) {
                        try {
                            removeInfo(info, false);
                        } catch (IOException e) {
                            log.error(logPrefix + "Failed to remove info on commit.", e);
                        }
                    }
                    info.modified = 0;
                    info.originalInfo = null;
                }
            }
        } finally {
            if (locked)
                baos.unlock();
            modify();
        }

        if (baos != null) {
            if (debug) {
                begin();
            }
            try {
                save(true);
            } catch (Throwable ioExc) {
                if (critical) {
                    log.fault(2, logPrefix + "Save Error ", ioExc);
                } else {
                    log.error(logPrefix + "Save Error ", ioExc);
                }
            }
            if (debug) {
                end(1, "CLOSE");
            }
        }
        stopTransaction();
    }

    /**
     * Rollback removes the versions the transaction created (marked 1); removeInfo puts each
     * original back into infos. The marks are cleared and the result saved as in commit.
     */
    public void rollback(TransactionContext transaction) {
        if (closed) {
            stopTransaction();
            return;
        }

        boolean locked = false;
        try {
            if (baos != null) {
                baos.lock();
                locked = true;
            }

            isInTransaction = 2;
            for (int i = modifiedInfos.size() - 1; i >= 0; i--) {
                InfoElement info = modifiedInfos.get(i);
                if (info != null) {
                    if (info.modified == 1) {
                        try {
                            removeInfo(info, false);
                        } catch (IOException e) {
                            log.error(logPrefix + "Failed to remove info on commit.", e);
                        }
                    }
                    info.modified = 0;
                    info.originalInfo = null;
                }
            }
        } finally {
            if (locked)
                baos.unlock();
            modify();
        }

        if (baos != null) {
            if (debug)
                begin();
            try {
                save(true);
            } catch (Throwable ioExc) {
                if (critical)
                    log.fault(2, logPrefix + "Save Error ", ioExc);
                else
                    log.error(logPrefix + "Save Error ", ioExc);
            }
            if (debug)
                end(1, "CLOSE");
        }
        stopTransaction();
    }
}
