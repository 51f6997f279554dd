/*
 * Keeps a tree of named, typed values in two files. The data file holds each node's UTF name
 * followed by its value. The index file holds 30-byte records (id, parent, address, pid, type,
 * length) behind an 8-byte header naming the active transaction. initDB loads the index into the
 * id map, the tree and a free list, and falls back to backups or an empty store on damage. Reads
 * and writes run under lock() and joinTransaction(). In buffered mode, writes go to a tagged log
 * in baos that save() replays into the files, scheduled by modify(). Defragmentation rewrites both
 * files from the tree.
 */
package com.zalnoren.mbs.impl.services.core.db;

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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Serves as the transaction resource, timer listener, framework listener and pool task for one
 * store. Mutable state here is mostly touched under the hand-made lock()/unlock() pair rather than
 * synchronized methods. The baos buffer has its own lock, shared by writers and the saver.
 */
public class DBImpl implements TransactionResource, TimerListener, FrameworkListener, Runnable {

    /**
     * Base names of the index and data files; defragment0 derives its temporary files by appending
     * "new" to them.
     */
    private String indexfName;
    private String datafName;
    File indexf;
    File dataf;
    /**
     * Level passed to log.fault for open, close and read failures; critical stores pass 2 in other
     * places.
     */
    private static final int LOG = 0;

    /**
     * Bit of the modified mask set once the framework has finished starting; modify() does not
     * schedule timed saves until it is present.
     */
    private static final int FW_CLEAN_RESTART = 2;

    private RandomAccessFile indexrf;
    protected RandomAccessFile datarf;
    RandomAccessFile read_datarf;
    File backupDir;
    String[] backups;
    int backupCount;
    File[] backupFiles;
    File bData;
    File bIndex;
    /**
     * dataL and indexL are the logical ends of the data and index files; indexL starts at 8, past
     * the pid header. When maxL is non-zero, getNewAddress caps dataL + indexL + the new length by
     * it.
     */
    private long dataL, indexL, maxL;
    /**
     * Total bytes held in the free list; needsDefragmentation compares it with dataL.
     */
    int dataFree;
    /**
     * Head of the list of root nodes; children hang off each InfoElement through its first and
     * next links.
     */
    InfoElement first;
    /**
     * Free ranges of the data file, kept sorted by address and merged on insert by addEmpty, so
     * addData can binary-search them.
     */
    private ArrayList<FreeBlock> free;
    /**
     * Free 30-byte index slots; writeIndex takes them from the end, and their size field is always
     * 0.
     */
    private ArrayList<FreeBlock> freeIndex;
    /**
     * Maps node id to its current InfoElement; during a transaction it holds the shadow copy
     * rather than the original.
     */
    HashIntObjNS infos;

    /**
     * Next id to hand out; after loading it is one past the largest id read.
     */
    int newID = 0;

    BundleContext bCtx;

    public static final int LONG_STRING = 22;

    private FileDescriptor datarfFD = null;
    private FileDescriptor indexrfFD = null;
    private boolean canSynch = false;

    /**
     * In buffered mode, reads go through the write handle instead of a separate read-only one.
     */
    boolean singleDataRF = false;

    private boolean isCustom = false;
    File root;

    boolean debug = false;
    boolean strace = false;

    /**
     * Non-null only in buffered mode. It collects a tagged log of pending writes that save()
     * replays: 1 is an index record, 2 a data block, 3 a deleted slot. Many methods branch on baos
     * == null to write straight to the files instead.
     */
    ByteArrayOS baos;
    /**
     * Unbuffered-mode write streams; the index one buffers exactly 30 bytes, one index record.
     */
    BufferedOutputStream buff_indexrf;
    BufferedOutputStream buff_datarf;
    /**
     * Scratch stream for serialising Externalizable values in unbuffered mode; reset after each
     * use.
     */
    ByteArrayOutputStream tmp;
    /**
     * Reader over read_datarf, repositioned with start() for every value read from the file.
     */
    RASInProxy proxy_read_datarf;
    /**
     * Bit mask used across the class: 1 unsaved changes, 2 framework started, 4 save scheduled, 8
     * save or defragment running, 0x10 save queued on the thread pool.
     */
    int modified = 0;
    /**
     * Number of threads blocked in save(true) waiting for a running save; notifyAll is issued only
     * when it is positive.
     */
    int waiting = 0;

    Bundle sysBundle;

    String s_time_interval;

    /**
     * bais serves streamFromBuffer reads of unsaved values; save_bais is used only by save() to
     * replay the log.
     */
    ByteArrayIS bais;
    ByteArrayIS save_bais;

    /**
     * Milliseconds passed to the Timer for a scheduled save; 0 makes modify() save at once.
     */
    int savetime = 10000;

    int proxyBufSize = 1024;

    /**
     * Encoded string lengths at or above this are written as raw UTF-8 with type LONG_STRING
     * instead of through writeUTF.
     */
    private static final int MARGIN_LENGTH = 65535;

    /**
     * State of the DB lock. lock() returns false to the thread that already holds it, and lwaiting
     * counts threads waiting in lock(), so unlock() notifies only when someone waits.
     */
    boolean closed = false;
    boolean locked = false;
    Thread locker = null;
    int lwaiting = 0;
    /**
     * Counts successful defragmentations; defragment0 decrements it again when it fails.
     */
    int defragmentCounter;

    static DBActivator activator;

    static Log log;
    String logPrefix;

    /**
     * Startup ticks handed to LogRef.timeLog; the final measurement logs timeLog[0] - timeLog[2]
     * and then nulls the array.
     */
    long[] timeLog;

    /**
     * Sets the shared static log from a bundle context; initDB also reassigns it for each
     * instance.
     */
    static void initLog(BundleContext bCtx) {
        log = LogRef.getLog(bCtx);
    }

    /**
     * critical selects log.fault over log.error for load and save failures; loadError reports
     * damaged files through hasLoadError; useLog gates info messages.
     */
    boolean critical = false;
    boolean loadError = false;
    boolean useLog;
    String alias;

    /**
     * Activator properties; some settings are read from here and others through PropertyUtils on
     * the bundle context.
     */
    Properties sysprops = DBActivator.sysprops;

    /**
     * Auto backup period; -1 until setAutoBackup stores one.
     */
    long autoBackupPeriod = -1;

    /**
     * Event number the Timer passes back for auto backups; timer() runs backup() when it receives
     * it.
     */
    static final int AUTO_BACKUP = 10;

    /**
     * Optional threshold from mbs.db.dataFreeLimit. When it is not -1, dataFree must also exceed
     * it before defragmentation is chosen.
     */
    private int DATA_FREE_LENGTH = -1;

    /**
     * Supplies the Timer, thread pool and EventAdmin; any of them may be null.
     */
    private final Tracker tracker;

    /**
     * tracker is assigned before initDB because loading already uses it for load-error events, the
     * Timer and the thread pool.
     */
    public DBImpl(BundleContext bCtx, File rootdir, String alias, boolean critical, boolean useLog, Tracker tr) throws IOException {
        tracker = tr;
        initDB(bCtx, rootdir, alias, critical, useLog);

    }

    /**
     * Resets backup search state, buffered-mode streams and readers, dataFree and the tree root to
     * null or zero.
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

    /**
     * Reads the settings, locates both files, then loops. Each pass either starts an empty store,
     * or loads the files into infos and the tree, or restores a backup and repeats the load. A
     * failed file delete throws IOException.
     */
    void initDB(BundleContext bCtx, File rootdir, String alias, boolean critical, boolean useLog) throws IOException {
        this.critical = critical;
        this.useLog = useLog;
        this.alias = alias;

        // Startup timing runs only while the activator reports startup. Once timeLog is nulled
        // after the final measurement, the later timing calls are skipped.
        if (DBActivator.startup) {
            long tmp = Time.getTick();
            timeLog = new long[] { tmp, 0, tmp };
        }

        // A non-null rootdir keeps the files under that directory; otherwise bCtx.getDataFile
        // resolves them in the bundle's data area.
        if (rootdir != null) {
            isCustom = true;
            root = rootdir;
        } else {
            isCustom = false;
            root = null;
        }
        this.bCtx = bCtx;

        log = LogRef.getLog(bCtx);
        // Every message of this instance carries "[DB main] " or "[DB alias] ".
        logPrefix = (alias == null ? "[DB main] " : NLS.fmt("[DB {0}] ", alias));
        if (DBActivator.startup) {
            LogRef.timeLog("[DBImpl] [BEGIN - create DBImpl] Creating Log instance took", timeLog, log);
        }

        debug = PropertyUtils.getBoolean(bCtx, "mbs.db.writeDebug");
        strace = PropertyUtils.getBoolean(bCtx, "mbs.db.writeDebug.stackTrace");

        if (debug && useLog) {
            log.debug("[DB] Starting Main DB", null);
        }

        // Explicit file-descriptor syncs happen only when mbs.db.synch is true, unless synchFD is
        // forced.
        canSynch = PropertyUtils.getBoolean(bCtx, "mbs.db.synch");
        
        DATA_FREE_LENGTH = PropertyUtils.getInteger(bCtx, "mbs.db.dataFreeLimit", -1);
        
        // Buffered mode is the default: only the exact value "false" turns it off, and an unset
        // property keeps it on. Only buffered mode allocates baos and the two readers and reads
        // the savetime and single-handle settings.
        boolean buffered = !"false".equals(PropertyUtils.getProperty(bCtx, "mbs.db.buffered"));

        if (buffered) {
            baos = new ByteArrayOS();

            bais = new ByteArrayIS();
            save_bais = new ByteArrayIS();

            singleDataRF = PropertyUtils.getBoolean(bCtx, "mbs.db.singleDRF");

            String savetime_s = PropertyUtils.getProperty(bCtx, "mbs.db.savetime");

            // A malformed value leaves savetime at its current value.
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
        }

        // maxL stays 0, meaning no size cap, unless a parseable value is set.
        String maxLs = sysprops.getProperty("mbs.db.maxL");
        if (maxLs != null) {
            try {
                maxL = new Long(maxLs);
            } catch (NumberFormatException nfe) {
                log.error("Bad maxL value", nfe);
            }
        }

        String proxyBufSizes = sysprops.getProperty("mbs.db.bufferSize");
        if (proxyBufSizes != null) {
            try {
                proxyBufSize = Integer.valueOf(proxyBufSizes);
            } catch (NumberFormatException nfe) {
                log.warning(NLS.fmt("Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.", proxyBufSizes), nfe);
            }
        }

        // Also catches zero and negative values, which parse without error.
        if (proxyBufSize < 1) {
            proxyBufSize = 1024;
            log.warning(NLS.fmt("Wrong value for property \"mbs.db.bufferSize\": {0}. Default value will be used.", proxyBufSizes), null);
        }

        if (DBActivator.startup) {
            LogRef.timeLog("[DBImpl] Getting system properties took", timeLog, log);
        }

        // Reads the system bundle (id 0). While it is still starting, this registers for framework
        // events so timed saves wait for STARTED; otherwise the framework-started bit is set now.
        synchronized (this) {
            if (((sysBundle = bCtx.getBundle(0l)).getState() & Bundle.STARTING) != 0) {
                bCtx.addFrameworkListener(this);
                if (DBActivator.startup) {
                    LogRef.timeLog("[DBImpl] Add FrameworkListener took:", timeLog, log);
                }
            } else {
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

        // Both files must resolve to a File; otherwise the else branch at the end throws.
        if (indexf != null && dataf != null) {
            // Each pass rebuilds the in-memory state from scratch, because a pass that restored a
            // backup comes back here to load it.
            while (true) {
                infos = new HashIntObjNS(20);
                free = new ArrayList<FreeBlock>();
                freeIndex = new ArrayList<FreeBlock>();
                newID = 0;
                // The index begins with the 8-byte pid header, so the first record sits at offset
                // 8.
                indexL = 8;

                boolean indexExists = indexf.exists();
                boolean dataExists = dataf.exists();

                // When either file is missing, the other one is deleted too. loadError marks the
                // case where exactly one existed, which counts as damage; both missing is a normal
                // first start.
                if (!indexExists || !dataExists) {
                    if (indexExists && !indexf.delete() || dataExists && !dataf.delete()) {
                        throw new IOException("Can't delete db files");
                    } else {

                        if (DBActivator.startup && timeLog != null) {
                            LogRef.timeLog("[DBImpl] Checking file existent took", timeLog, log);
                            log.measure(NLS.fmt("[DBImpl] [END - create DBImpl] DBImpl created for: {0}", String.valueOf(timeLog[0] - timeLog[2])));
                            timeLog = null;
                        }
                        loadError = (indexExists != dataExists);
                        if (loadError) {
                            postLoadErrorEvent();
                        }
                        // If a backup was restored, control falls through to the load below.
                        // Otherwise the store starts empty and gets the header -1, which
                        // currentTransactionPid holds at this point.
                        if (!findBackup()) {
                            if (indexExists || dataExists) {
                                if (critical) {
                                    log.fault(2, logPrefix + "DB files missing!", null);
                                } else {
                                    log.error(logPrefix + "DB files missing!", null);
                                }
                            }

                            open();

                            if (DBActivator.startup && timeLog != null) {
                                LogRef.timeLog("[DBImpl] Opening files took", timeLog, log);
                            }
                            writeLong(indexrf, currentTransactionPid);
                            break;
                        }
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

                // calcFree starts the free list as one block covering the whole data file. Each
                // record read below is carved out with addData, so the gaps that remain are the
                // free space. For an empty file nothing is tracked.
                dataL = dataf.length();

                boolean calcFree = dataL > 0;

                if (calcFree) {
                    free.add(new FreeBlock(0, dataFree = (int) dataL));
                }

                try {
                    indexrf.seek(0);
                    // The header holds the pid of the transaction active when the file was last
                    // written, or -1.
                    currentTransactionPid = indexrf.readLong();

                    ArrayList<InfoElement> failedInfos = new ArrayList<InfoElement>(5);

                    RASInProxy index_proxy = new RASInProxy(indexrf, 3000);

                    // Reads 30-byte index records: tag byte, id, parent, data address, pid, type
                    // and length (1+4+4+8+8+1+4).
                    while (true) {
                        int tag = index_proxy.read();
                        // At the end of the index, nodes of an unfinished transaction are deleted.
                        // In buffered mode this happens under the baos lock, because delInfo
                        // writes to baos. Then the header is reset to -1.
                        if (tag == -1) {
                            boolean locked = false;
                            try {
                                if (baos != null) {
                                    baos.lock();
                                    locked = true;
                                }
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

                            if (currentTransactionPid != -1) {
                                indexrf.seek(0);
                                currentTransactionPid = -1;
                                writeLong(indexrf, -1);
                            }
                            break;
                        } else if (tag == 0) {
                            freeIndex.add(new FreeBlock(indexL, 0));
                            indexL += 30;
                            index_proxy.skip(29);
                            continue;
                        }

                        InfoElement info = new InfoElement(PDataStream.readInt(index_proxy), PDataStream.readInt(index_proxy), DBImpl.this);

                        // A later record with an id already loaded is ignored; 21 bytes remain
                        // after the tag, id and parent.
                        if (infos.get(info.id) != null) {
                            if (useLog) {
                                log.info(logPrefix + NLS.fmt("Doubled node: {0}", Integer.toString(info.id)));
                            }
                            index_proxy.skip(21);
                            indexL += 30;
                            continue;
                        }

                        info.address = PDataStream.readLong(index_proxy);
                        info.pid = PDataStream.readLong(index_proxy);

                        // The node name is the UTF string at the start of its data block.
                        read_datarf.seek(info.address);
                        try {
                            info.name = read_datarf.readUTF();

                            // Names are interned in pool, so equal names from many records share
                            // one String.
                            WeakReference nameRef = (WeakReference) pool.get(info.name);
                            if (nameRef != null) {
                                info.name = (String) nameRef.get();
                            } else {
                                pool.put(info.name, new WeakReference(info.name));
                            }

                        } catch (IOException ioExc) {
                            // An unreadable name marks a load error and skips the record. After
                            // tag, id, parent, address and pid, 5 bytes (type and length) remain.
                            log.fault(LOG, NLS.fmt("Bad info name: id={0}, parent={1}, indexAddr={2}, address={3}",
                                    new Object[] { Integer.toString(info.id),
                                            Integer.toString(info.parent), Long.toString(indexL),
                                            Long.toString(info.address) }), ioExc);
                            loadError = true;
                            postLoadErrorEvent();
                            index_proxy.skip(5);
                            indexL += 30;
                            continue;
                        }

                        info.itype = (byte) index_proxy.read();
                        info.length = PDataStream.readInt(index_proxy);

                        // A record whose pid equals the header pid belongs to a transaction that
                        // never finished. It is still carved out of the free list, so delInfo at
                        // the end returns its range to the free list exactly once.
                        if (currentTransactionPid >= 0 && info.pid == currentTransactionPid) {
                            if (useLog) {
                                log.info(logPrefix + NLS.fmt("Node from failed transaction: {0}", Integer.toString(info.id)));
                            }
                            info.indexAddr = indexL;
                            if (calcFree) {
                                addData((int) info.address, info.length);
                            }
                            failedInfos.add(info);
                            indexL += 30;
                            continue;
                        }

                        // nameL is the number of bytes readUTF consumed: its 2-byte length prefix
                        // plus the encoded name.
                        info.nameL = (short) (read_datarf.getFilePointer() - info.address);

                        info.indexAddr = indexL;
                        indexL += 30;

                        // newID ends one past the largest id seen; for example, ids 0, 5 and 3
                        // leave newID at 6.
                        if (newID <= info.id) {
                            newID = info.id + 1;
                        }

                        infos.put(info.id, info);
                        if (calcFree) {
                            addData((int) info.address, info.length);
                        }
                    }
                } catch (Throwable ioExc) {
                    // Any failure while reading closes the files without saving and copies them to
                    // mbs.db.errorsDir/<root name or MAIN> if that is set. Then the files are
                    // deleted and replaced by the newest usable backup (continue reloads it) or by
                    // an empty store.
                    loadError = true;
                    postLoadErrorEvent();

                    log.error(logPrefix + "Error reading db files ", ioExc);

                    close0(true, false);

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

                    if (!dataf.delete() || !indexf.delete()) {
                        throw new IOException("Can't delete db files");
                    }

                    if (findBackup()) {
                        continue;
                    }
                    if (critical) {
                        log.fault(2, logPrefix + "Error reading db files ", ioExc);
                    }
                    if (useLog) {
                        log.info(logPrefix + "Starting with empty db ...");
                    }
                    // Empty store: fresh files, header -1, and all counters and collections reset.
                    open();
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
                }

                if (DBActivator.startup && timeLog != null) {
                    LogRef.timeLog("[DBImpl] Reading files took", timeLog, log);
                }
                // Links every loaded node into the tree by walking the raw value array of infos;
                // insertInTree drops any node whose parent id is not in the map.
                for (int i = infos.values.length - 1; i >= 0; i--) {
                    if (infos.values[i] != null) {
                        InfoElement info = (InfoElement) infos.values[i];
                        insertInTree(info);
                    }
                }

                if (DBActivator.startup && timeLog != null) {
                    LogRef.timeLog("[DBImpl] Creating list took", timeLog, log);
                }

                // A heavily fragmented file is marked modified, so the scheduled timer() call
                // defragments it.
                boolean locked = lock();
                try {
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
                }

                if (DBActivator.startup && timeLog != null) {
                    log.measure("[DBImpl] [END - create DBImpl] DBImpl created for: " + String.valueOf(timeLog[0] - timeLog[2]));
                    timeLog = null;
                }
                break;
            }

            // Auto backup is configured from the activator properties once loading is done.
            String autoTime_s = sysprops.getProperty("mbs.db.autoBackupPeriod");

            if (autoTime_s != null) {
                try {
                    setAutoBackup(Long.parseLong(autoTime_s));
                } catch (NumberFormatException nfe) {
                    log.warning(String.format("Error parsing mbs.db.autoBackupPeriod property value - \"%s\"", autoTime_s), nfe);
                }
            }
        } else {
            throw new IOException(NLS.fmt("Can't open data file {0} ", (indexf == null ? indexfName : datafName)));
        }
    }

    /**
     * Removes the used range [off, off+len) from the sorted free list. A binary search narrows the
     * window, a linear scan finds the block containing off, and an offset inside no block is
     * ignored. Example: free (0,100) and addData(20,30) leave (0,20) and (50,50); addData(0,100)
     * removes the block.
     */
    void addData(int off, int len) {
        int first = 0;
        int last = free.size() - 1;
        int index;
        FreeBlock tmp = null;
        int dif;
        // The search stops when the middle block contains off or the window has fewer than four
        // entries.
        while ((dif = last - first) >= 3) {
            index = (first + dif / 2);
            tmp = free.get(index);
            if (tmp.address > off) {
                last = index - 1;
            } else if (tmp.size + tmp.address > off) {
                break;
            } else {
                first = index + 1;
            }
        }

        for (index = first; index <= last; index++) {
            tmp = free.get(index);
            if (tmp.address <= off && tmp.size + tmp.address > off) {
                break;
            }
        }
        if (index > last) {
            return;
        }

        // The range starts at the block start: the block is dropped when the sizes match, else its
        // start moves forward by len.
        if (tmp.address == off) {
            if (tmp.size == len) {
                free.remove(index);
            } else {
                tmp.address += len;
                tmp.size -= len;
            }
        } else {
            // The range starts inside the block: the head is kept, and a tail block is added for
            // any bytes after off+len.
            int oldSize = tmp.size;
            tmp.size = off - (int) tmp.address;
            int newSize = oldSize - (tmp.size + len);
            if (newSize > 0) {
                free.add(index + 1, new FreeBlock(off + len, newSize));
            }
        }

        dataFree -= len;
    }

    /**
     * Returns [off, off+len) to the free list, keeping it sorted and merging with neighbours it
     * touches; getNext serves as a block's end. Example: free (0,10),(30,10) and addEmpty(10,20)
     * merge into one block (0,40).
     */
    void addEmpty(long off, int len) {
        dataFree += len;

        FreeBlock block = new FreeBlock(off, len);
        int first = 0;
        int last = free.size() - 1;
        int pos = 0;

        if (last < 0) {
            free.add(block);
            return;
        }

        // Fast paths for a range before the first or after the last entry, which extend that entry
        // when the two touch.
        FreeBlock tmp = free.get(first);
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

        // The binary search leaves first and last adjacent, with left.address < off <=
        // right.address.
        while (last - first > 1) {
            pos = (first + last + 1) / 2;
            tmp = free.get(pos);
            if (tmp.address < block.address) {
                first = pos;
            } else {
                last = pos;
            }
        }

        FreeBlock left = free.get(first);
        FreeBlock right = free.get(last);

        // The range touches both neighbours: all three fold into left, and right is dropped.
        if (left.getNext() == block.address && right.address == block.getNext()) {
            left.size += block.size + right.size;
            free.remove(last);
            return;
        }

        if (left.getNext() == block.address) {
            left.size += block.size;
            return;
        }

        if (right.address == block.getNext()) {
            right.size += block.size;
            right.address = block.address;
            return;
        }

        // The range touches neither neighbour: it is inserted between them.
        free.add(first + 1, block);
    }

    /**
     * Warning logged when a file descriptor can't be obtained; explicit syncs then skip that file.
     */
    private static String synchError = "[DB] Unable to get a FileDescriptor for one of the DB files. The explicit DB synchronization may not work and an eventual system crash may cause data loss.";
    /**
     * Running ends of the new index and data files while defragment0 writes them.
     */
    int newIndexL, newDataL;
    /**
     * When false, rename0 copies and deletes instead of calling File.renameTo; it is set from
     * mbs.storage.norename.
     */
    static boolean useRename;
    /**
     * val and the primitive fields carry the value into write(), which reads them instead of
     * parameters; the primitive ones are used when val is null.
     */
    Object val;
    int i_val;
    long l_val;
    double d_val;
    /**
     * Set by the inner setValue once it has taken the baos lock, so the outer overload knows to
     * release it.
     */
    boolean b_locked;
    /**
     * An existing InfoElement that setInfo reuses for the new leaf instead of creating one.
     */
    InfoElement invalid;
    /**
     * Tick stored by begin() and reported by end() in debug mode.
     */
    long time;

    /**
     * Keeps the write handle's descriptor so synchFD can force it to disk; a failure to get it
     * only disables sync for this file, with a warning.
     */
    private void setDatarf(RandomAccessFile file) {
        datarf = file;
        datarfFD = null;

        if (file != null) {
            try {
                datarfFD = file.getFD();
            } catch (Throwable ioe) {
                log.warning(logPrefix + synchError, ioe);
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
                log.warning(logPrefix + synchError, ioe);
            }
        }
    }

    /**
     * Builds the eight bytes most significant first and writes them in one call; used for the pid
     * header at offset 0 of the index.
     */
    private void writeLong(RandomAccessFile raf, long l) throws IOException {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) ((l >>> 56) & 0xFF);
        bytes[1] = (byte) ((l >>> 48) & 0xFF);
        bytes[2] = (byte) ((l >>> 40) & 0xFF);
        bytes[3] = (byte) ((l >>> 32) & 0xFF);
        bytes[4] = (byte) ((l >>> 24) & 0xFF);
        bytes[5] = (byte) ((l >>> 16) & 0xFF);
        bytes[6] = (byte) ((l >>> 8) & 0xFF);
        bytes[7] = (byte) ((l >>> 0) & 0xFF);
        raf.write(bytes);
    }

    /**
     * Acts once, on STARTED: it stops listening and sets the framework-started bit. If the lock is
     * free and unsaved changes exist, it calls modify() to schedule the save held back during
     * startup.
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
     * Save and defragment entry point for the Timer, the pool (through run) and direct calls.
     * Under the DB lock it defragments when needed and returns. Otherwise it saves the baos log
     * and, for AUTO_BACKUP, copies the files to the backup directory. Failures are logged, never
     * thrown.
     */
    public void timer(int event) {
        if (closed) {
            return;
        }

        // For event 3 while bit 4 is set, the listener registered under 1 is removed in the
        // finally block below.
        boolean removeTimer = (event == 3) && (modified & 4) != 0;

        try {
            boolean locked = lock();
            try {
                if (needsDefragmentation()) {
                    // Another save or defragment already holds bit 8, so this call leaves the work
                    // to it.
                    if ((modified & 8) != 0) {
                        return;
                    }
                    modified |= 8;

                    if (debug) {
                        begin();
                    }

                    try {
                        // Defragmentation rebuilds the files from memory and resets baos, so bits
                        // 1, 4, 8 and 0x10 (0x1d) are cleared and no save follows.
                        defragment();
                        modified &= ~0x1d;
                        return;
                    } catch (Exception exc) {
                        modified &= ~8;
                        if (critical) {
                            log.fault(2, logPrefix + "Defragment error ", exc);
                        } else {
                            log.error(logPrefix + "Defragment error ", exc);
                        }
                    } finally {
                        // Wakes save(true) callers that were waiting for bit 8 to clear.
                        synchronized (this) {
                            if (waiting > 0) {
                                notifyAll();
                            }
                        }
                        if (debug) {
                            end(2, "TIMER");
                        }
                    }
                }
            } finally {
                try {
                    // Unbuffered writes are already in the files, so the scheduled-save bit is
                    // simply cleared.
                    if (baos == null) {
                        modified &= ~4;
                    }
                    if (removeTimer) {
                        Timer timer = tracker.getTimer();
                        if (timer != null) {
                            try {
                                timer.removeListener(DBImpl.this, 1);
                            } catch (Exception ex) {
                                log.warning("Error removing timer listener", ex);
                            }
                        }
                    }
                } finally {
                    if (locked) {
                        unlock();
                    }
                }
            }

            if (baos != null) {
                if (debug) {
                    begin();
                }
                // Runs outside the DB lock; save() takes that lock itself for short stretches.
                save(false);
                if (debug) {
                    end(1, "TIMER");
                }
            }
            // backup() copies the files on disk, which the save just above has brought up to date
            // in buffered mode.
            if (event == AUTO_BACKUP) {
                locked = lock();
                try {
                    backup();
                } finally {
                    if (locked) {
                        unlock();
                    }
                }
            }
        } catch (Throwable ioExc) {
            if (critical) {
                log.fault(2, logPrefix + "Save Error ", ioExc);
            } else {
                log.error(logPrefix + "Save Error ", ioExc);
            }
        }
    }

    /**
     * Pool entry point queued by modify(); behaves like timer event 1.
     */
    public void run() {
        timer(1);
    }

    /**
     * Records an unsaved change and decides how it gets saved; nothing is scheduled while the
     * system bundle stops. In buffered mode, checkMax2() true saves in this thread, and
     * checkMax1() true queues one pool save (bits 4 and 0x10). Otherwise, once the framework has
     * started, one timed save is registered.
     */
    void modify() {
        modified |= 1;

        if ((sysBundle.getState() & Bundle.STOPPING) != 0) {
            return;
        }

        if (baos != null) {
            if ((modified & 8) != 0) {
                return;
            }

            if (baos.checkMax2()) {
                timer(1);
                return;
            }

            if ((modified & 0x10) != 0) {
                return;
            }

            if (baos.checkMax1()) {
                ThreadPoolManager thpool = tracker.getThreadPoolManager();
                modified |= 0x14;

                if (thpool == null) {
                    timer(1);
                } else {
                    thpool.execute(this, "DB store");
                }
                return;
            }
        }

        // A timed or pool save is already pending and will pick up this change.
        if ((modified & 4) != 0) {
            return;
        }

        // Before FrameworkEvent.STARTED nothing is scheduled; frameworkEvent calls modify() again
        // later.
        if ((modified & FW_CLEAN_RESTART) == 0) {
            return;
        }

        // With savetime 0, no Timer, or a failed registration, the save runs in this thread.
        if (savetime == 0) {
            timer(1);
        } else {
            modified |= 4;
            Timer timer = tracker.getTimer();
            if (timer == null) {
                timer(1);
            } else {
                try {
                    timer.addNotifyListener(DBImpl.this, 5, 0, savetime, 2);
                } catch (RuntimeException re) {
                    log.debug(logPrefix + "Error using Timer", re);
                    timer(1);
                }
            }
        }
    }

    /**
     * For a custom root, both slash kinds become the platform separator, so names like "a/b"
     * resolve everywhere; otherwise the bundle data area resolves the name.
     */
    private File getDataFile(String file) {
        if (isCustom) {
            if (File.separatorChar != '\\') {
                file = file.replace('\\', File.separatorChar);
            }
            if (File.separatorChar != '/') {
                file = file.replace('/', File.separatorChar);
            }
            return new File(root, file);
        }
        return bCtx.getDataFile(file);
    }

    /**
     * Restores the newest complete index/data pair from the backup directory into the live files
     * and returns true, or false when none remains. The first call lists the directory. A later
     * call comes after a restored pair also failed to load, and first deletes that pair.
     */
    boolean findBackup() {
        boolean hasBackups = false;
        if (backupDir == null) {
            backupDir = (isCustom ? new File(root, "backup") : getDataFile("backup"));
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

        // Each pass picks the newest remaining file by lastModified and looks for its partner with
        // the same prefix before the data/index suffix; for example, 123data pairs with 123index
        // by comparing 3 characters.
        search: while (backupCount > 0) {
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
            // The chosen file leaves the candidates whether or not a partner is found.
            backupFiles[chosen] = null;
            backupCount--;
            boolean data = name.endsWith("data");
            for (int i = 0; i < backupFiles.length; i++) {
                if ((backupFiles[i] != null) && (backupFiles[i] != f) && (data && backups[i].endsWith("index") || backups[i].endsWith("data")) &&
                        (name.regionMatches(0, backups[i], 0, name.length() - (data ? 4 : 5)))) {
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
                        return true;
                    } catch (Throwable t) {
                        // A pair that fails to copy is deleted, and the search continues with the
                        // next newest file.
                        log.error(logPrefix + NLS.fmt("Error restoring backup files {0}, {1}", backups[i], name), t);
                        backupFiles[i].delete();
                        f.delete();
                        continue search;
                    }
                }
            }
            // A file without a partner is deleted.
            f.delete();
        }

        if (hasBackups && useLog) {
            log.info(logPrefix + "No more backup files found!");
        }
        // Forgets the directory so a later call lists it again.
        backupDir = null;
        return false;
    }

    /**
     * Copies the current index and data files into dir as <millis>index and <millis>data;
     * findBackup pairs the files by that shared timestamp prefix.
     */
    private void copyFiles(File dir) throws IOException {
        InputStream indexIn = null;
        InputStream dataIn = null;
        OutputStream indexOut = null;
        OutputStream dataOut = null;
        final String timeStamp = Long.toString(System.currentTimeMillis());
        try {
            indexIn = new FileInputStream(indexf);
            dataIn = new FileInputStream(dataf);
            indexOut = new FileOutputStream(dir + File.separator + timeStamp + "index");
            dataOut = new FileOutputStream(dir + File.separator + timeStamp + "data");
            saveFile(indexIn, indexOut);
            saveFile(dataIn, dataOut);
        } finally {
            silentClose(indexIn, indexOut, dataIn, dataOut);
        }
    }

    /**
     * Needs a Timer; without one nothing changes. A period of 0 or less removes the AUTO_BACKUP
     * listener, and a positive period registers it with that period.
     */
    void setAutoBackup(long period) {
        Timer timer = tracker.getTimer();
        if (timer != null) {
            autoBackupPeriod = period;
            if (autoBackupPeriod <= 0) {
                timer.removeListener(DBImpl.this, AUTO_BACKUP);
            } else {
                timer.addNotifyListener(DBImpl.this, 5, 1, autoBackupPeriod, AUTO_BACKUP);
            }
        }
    }

    long getAutoBackup() {
        return autoBackupPeriod;
    }

    public boolean hasLoadError() {
        return loadError;
    }

    /**
     * Posts the load-error event carrying the alias when an EventAdmin is available; otherwise
     * nothing is sent.
     */
    void postLoadErrorEvent() {
        EventAdmin ea = tracker.getEventAdmin();
        if (ea != null) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("db.alias", alias);
            ea.postEvent(new Event("com/zalnoren/mbs/db/loadError", props));
        }
    }

    /**
     * Makes a fresh timestamped pair in the backup directory, then deletes every file that was
     * there before the copy, so only the newest pair remains. If the copy fails, the older files
     * are kept.
     */
    void backup() {
        if (backupDir == null) {
            backupDir = (isCustom ? new File(root, "backup") : getDataFile("backup"));
        }
        if (!(backupDir.isDirectory() || backupDir.mkdirs())) {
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
     * Overwrites the live files with the backup pair. On an IOException the streams are closed. If
     * the live index had been opened for output and both live files can be deleted, open()
     * recreates them empty before the exception propagates.
     */
    void restore(File bIndex, File bData) throws IOException {
        if (useLog) {
            log.info(logPrefix + NLS.fmt("Loading backup files {0} : {1}", new Object[] { bIndex.getAbsoluteFile(), bData.getAbsoluteFile() }));
        }
        InputStream indexIn = null;
        InputStream dataIn = null;
        OutputStream indexOut = null;
        OutputStream dataOut = null;
        boolean restoreError = false;
        try {
            indexIn = new FileInputStream(bIndex);
            dataIn = new FileInputStream(bData);
            indexOut = new FileOutputStream(indexf);
            dataOut = new FileOutputStream(dataf);
            saveFile(indexIn, indexOut);
            saveFile(dataIn, dataOut);
        } catch (IOException ioe) {
            restoreError = true;
            throw ioe;
        } finally {
            silentClose(indexIn, dataIn, indexOut, dataOut);
            if (restoreError && indexOut != null && indexf.delete() && dataf.delete()) {
                open();
            }
        }
    }

    /**
     * Closes each non-null argument and ignores IOExceptions, so one failure does not stop the
     * rest.
     */
    private void silentClose(Closeable...cls) {
        for (Closeable cl: cls) {
            try {
                if (cl != null) {
                    cl.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens both files read-write. Unbuffered mode reads through the write handle and writes
     * through buffered streams over it. Buffered mode only needs a reader, either the same handle
     * or a second read-only one. On failure the handles are closed and the exception is rethrown.
     */
    void open() throws IOException {
        try {
            setIndexrf(new RandomAccessFile(indexf, "rw"));
            setDatarf(new RandomAccessFile(dataf, "rw"));

            if (baos == null) {
                proxy_read_datarf = new RASInProxy(read_datarf = datarf, proxyBufSize);
                // 30 bytes is exactly one index record.
                buff_indexrf = new BufferedOutputStream(new RASOutProxy(indexrf), 30);
                buff_datarf = new BufferedOutputStream(new RASOutProxy(datarf), 1024);
            } else {
                proxy_read_datarf = new RASInProxy(read_datarf = (singleDataRF ? datarf : new RandomAccessFile(dataf, "r")), proxyBufSize);
            }

            closed = false;
        } catch (IOException ioExc) {
            try {
                close0(false, true);
            } catch (Exception e) {
            }

            log.fault(LOG, logPrefix + "Error opening files", ioExc);
            throw ioExc;
        }
    }

    /**
     * True only outside a transaction and with more than 100 free data blocks or free index slots.
     * Free bytes must also exceed half of dataL (unbuffered) or 90% of it (buffered), and
     * DATA_FREE_LENGTH when set. Example: dataL 10000, dataFree 6000 and 150 blocks give true
     * unbuffered, false buffered.
     */
    private boolean needsDefragmentation() {
        return (isInTransaction == 0 && ((free.size() > 100 || freeIndex.size() > 100) &&
                ((baos == null && dataFree > dataL / 2 && (DATA_FREE_LENGTH == -1 || dataFree >  DATA_FREE_LENGTH)) || (baos != null && dataFree > 0.9 * dataL && (DATA_FREE_LENGTH == -1 || dataFree >  DATA_FREE_LENGTH))))) ? true : false;
    }

    /**
     * Runs through DBActivator.securityUtil.doPrivileged with this instance and the DB_IMPL_MODIFY
     * code; defragment0 holds the rewrite itself.
     */
    void defragment() throws Exception {
        DBActivator.securityUtil.doPrivileged(DBImpl.activator, DBActivator.DB_IMPL_MODIFY, this);
    }

    /**
     * Writes a compact copy of the whole tree to the "new" files with renumbered ids, copies them
     * over the live files, reopens them and swaps in the rebuilt map and tree. Any failure reopens
     * closed files, deletes the temporary ones and rethrows as IOException, with the in-memory
     * state untouched.
     */
    void defragment0() throws Exception {
        File newindexf = null;
        File newdataf = null;
        HashIntObjNS newInfos = infos;
        int id = 0;
        InfoElement info;
        InfoElement newInfo;
        InfoElement newFirst = null;

        defragmentCounter++;
        try {
            newDataL = 0;
            newIndexL = 8;
            newindexf = getDataFile(indexfName + "new");
            newdataf = getDataFile(datafName + "new");

            if (newindexf == null || newdataf == null) {
                throw new IOException("The value parameter can't be null!");
            }

            // Temporary files left by an earlier run must be deletable before new ones are
            // written.
            if ((!newindexf.exists() || newindexf.delete()) && (!newdataf.exists() || newdataf.delete())) {
                OutputStream nio = new FileOutputStream(newindexf);
                OutputStream ndo = new FileOutputStream(newdataf);
                BufferedOS bndo = null;
                BufferedOS bnio = null;

                try {
                    bndo = new BufferedOS(ndo);
                    bnio = new BufferedOS(nio);
                    // Header -1: the rewritten index belongs to no transaction.
                    PDataStream.writeLong(-1, bnio);
                    if (first != null) {
                        // Pre-order walk over the roots: ids restart at 0, each writeInfo returns
                        // the next free id, and the next root takes that id.
                        newInfos = new HashIntObjNS(Math.max(2 * infos.size(), 11), 0.75);
                        info = first;
                        newInfo = newFirst = new InfoElement(0, -1, DBImpl.this);
                        while (true) {
                            id = writeInfo(info, newInfo, newInfos, bnio, bndo);
                            if ((info = info.next) == null) {
                                break;
                            }
                            newInfo = newInfo.next = new InfoElement(id, -1, DBImpl.this);
                        }
                    }
                } finally {
                    try {
                        if (bnio != null) {
                            bnio.close();
                        }
                        if (bndo != null) {
                            bndo.close();
                        }
                    } catch (Throwable ioExc) {
                        log.fault(LOG, logPrefix + "Defragment error ", ioExc);
                    }
                }

                // The handles are closed, then the new content is copied over the live files
                // instead of renaming them; open() below reopens them.
                close0(false, false);
                boolean deleteRename = true;
                try {
                    if (newdataf != null) {
                        replaceFileContents(newdataf, dataf);
                    }
                    if (newindexf != null) {
                        replaceFileContents(newindexf, indexf);
                    }

                } catch (IOException exc) {
                    log.error("Error renaming db data/index file", exc);
                    deleteRename = false;
                }

                if (!deleteRename) {
                    throw new IOException("[DB] Can't defragment DB: IO error while copying data from temporary files");
                } else {
                    // A temporary file that can't be deleted is truncated instead; only when that
                    // also fails does the method throw.
                    if (newdataf != null && !newdataf.delete()) {
                        deleteRename = removeFileContents(newdataf);
                    }
                    if (newindexf != null && !newindexf.delete()) {
                        deleteRename = removeFileContents(newindexf) && deleteRename;
                    }
                    if (!deleteRename) {
                        throw new IOException("[DB] Can't defragment DB: tmp files can't be deleted");
                    }
                }

                open();

                // newID is one past the last renumbered id; both free lists start empty because
                // the new files have no gaps.
                newID = id;
                free.clear();
                freeIndex.clear();
                infos = newInfos;
                first = newFirst;
                dataFree = 0;
                dataL = newDataL;
                indexL = newIndexL;

                // The log in baos refers to old addresses. Dropping it and bumping iteration makes
                // every node read from the new files.
                if (baos != null) {
                    baos.buffers = null;
                    baos.offset = 0;
                    baos.iteration++;
                    baos.counter = 0;
                }
            } else {
                throw new IOException("[DB] Can't defragment DB: tmp files can't be deleted");
            }
        } catch (Throwable ioe) {
            defragmentCounter--;
            if (closed) {
                open();
            }
            if (newindexf != null) {
                newindexf.delete();
            }
            if (newdataf != null) {
                newdataf.delete();
            }
            log.warning("[DB] Unexpected exception in defragment", ioe);
            throw (ioe instanceof IOException ? (IOException) ioe : new IOException(ioe.toString()));
        }
    }

    /**
     * Truncates the file to length 0; returns false and logs when the file can't be opened.
     */
    private boolean removeFileContents(File file) {
        RandomAccessFile randFile = null;
        try {
            randFile = new RandomAccessFile(file, "rw");
            randFile.setLength(0);
        } catch (IOException ioe) {
            log.error(String.format("Error removing file %s", file.getAbsolutePath()), ioe);
            return false;
        } finally {
            if (randFile != null) {
                try {
                    randFile.close();
                } catch (Throwable e) {
                    if (log != null) {
                        log.error("Error closing file ", e);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Truncates the target and copies the whole source into it in 8 KB chunks, closing both files
     * in all cases.
     */
    private void replaceFileContents(File fsource, File ftarget) throws IOException {
        byte[] buf = new byte[8192];
        RandomAccessFile source = null, target = null;
        try {
            source = new RandomAccessFile(fsource, "rw");
            target = new RandomAccessFile(ftarget, "rw");
            target.setLength(0L);
            int rd;
            source.seek(0L);
            while ((rd = source.read(buf)) > 0) {
                target.write(buf, 0, rd);
            }
        } finally {
            silentClose(source, target);
        }
    }

    /**
     * Chooses File.renameTo or the copy-and-delete renameTo according to useRename.
     */
    private static boolean rename0(File f1, File f2) {
        return !useRename ? renameTo(f1, f2) : f1.renameTo(f2);
    }

    /**
     * Deletes an existing target, copies the source into it and deletes the source. Returns true
     * only when the source is gone and the target exists; an IOException is logged and gives
     * false.
     */
    private static boolean renameTo(File f1, File f2) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (f2 != null && f2.exists()) {
                f2.delete();
            }
            fis = new FileInputStream(f1);
            fos = new FileOutputStream(f2);
            saveFile(fis, fos);
            return (f1.delete() && f2.exists());
        } catch (IOException e) {
            log.error(String.format("Error renaming db(%s, %s) files", f1.getAbsolutePath(), f2.getAbsolutePath()), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    if (log != null) {
                        log.error("Error closing file ", e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies until read returns -1, treating an EOFException as the end as well. It always closes
     * source and then dest, even if closing the source throws.
     */
    private static void saveFile(InputStream source, OutputStream dest) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n = source.read(buf);
            while (n >= 0) {
                dest.write(buf, 0, n);
                n = source.read(buf);
            }
        } catch (EOFException e) {
            // treated as end of input
        } finally {
            try {
                source.close();
            } finally {
                dest.close();
            }
        }
    }

    /**
     * Writes one node's index record at the next sequential slot and its data at newDataL, then
     * recurses over the children and returns the next free id. Example: root A with children B and
     * C gets ids 0, 1 and 2, and the call returns 3. Data comes from baos while unsaved, else from
     * the data file.
     */
    private int writeInfo(InfoElement info, InfoElement newInfo, HashIntObjNS infos, BufferedOS nio, BufferedOS ndo) throws IOException {
        nio.write(1);
        int id = newInfo.id;
        int parentid = newInfo.parent;
        PDataStream.writeInt(id++, nio);
        PDataStream.writeInt(parentid, nio);
        PDataStream.writeLong(newInfo.address = newDataL, nio);
        PDataStream.writeLong(-1, nio);
        newInfo.name = info.name;
        newInfo.nameL = info.nameL;
        
        int len;
        
        // Still in the unsaved log: the block starts 13 bytes past dataOff, after the tag, 8-byte
        // address and 4-byte length written by getNewAddress. It may span several buffers.
        if ((info.dataOff != -1) && (info.dataIteration == baos.iteration) && (info.dataIndex >= baos.stored)) {
            int off = info.dataOff + 13;
            int index = info.dataIndex - baos.stored;
            if (off > baos.buffer.length) {
                index++;
                off -= baos.buffer.length;
            }

            // Empty nodes store only the name (nameL bytes); other nodes store name plus value
            // (length bytes).
            int len1 = (len = (info.itype == 0 ? info.nameL : info.length));
            while (len1 > 0) {
                // The copy has reached the current, unfinished buffer, which holds the rest of the
                // bytes.
                if (index + baos.stored == baos.counter) {
                    ndo.write(baos.buffer, off, len1);
                    break;
                } else {
                    byte[] buffer = baos.buffers.get(index);
                    int towrite = (len1 > (buffer.length - off) ? (buffer.length - off)
                            : len1);
                    ndo.write(buffer, off, towrite);
                    len1 -= towrite;
                    off = 0;
                    index++;
                }
            }
        } else {
            datarf.seek(info.address);
            ndo.read(datarf, len = (info.itype == 0 ? info.nameL : info.length));
        }

        newDataL += len;
        nio.write(newInfo.itype = info.itype);
        PDataStream.writeInt(newInfo.length = info.length, nio);
        newInfo.indexAddr = newIndexL;
        newIndexL += 30;

        infos.put(newInfo.id, newInfo);
        InfoElement next = info.first;
        if (next != null) {
            parentid = newInfo.id;
            newInfo = newInfo.first = new InfoElement(id, parentid, DBImpl.this);
            id = writeInfo(next, newInfo, infos, nio, ndo);
            for (next = next.next; next != null; next = next.next) {
                newInfo = newInfo.next = new InfoElement(id, parentid, DBImpl.this);
                id = writeInfo(next, newInfo, infos, nio, ndo);
            }
        }
        return id;
    }

    /**
     * Rejects positions past the logical end len; equal is allowed, for appending. Example: with
     * indexL 38 (header plus one record), 38 is accepted and 68 throws.
     */
    void seek(long pos, long len, RandomAccessFile raf, boolean index) throws IOException {
        if (pos > len) {
            String msg = ("Seeking outside db file " + alias + " : " + (index ? "index" : "data")
                    + " seek: " + pos + " len: " + len);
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
     * Refuses to close the activator's main instance. Otherwise, unless already closed, it saves
     * pending changes and closes the files under the DB lock.
     */
    protected void close() {
        if (activator.db == DBImpl.this) {
            log.error("[DB] Prevented attempt to close the main DB instance!", new Exception());
            return;
        }
        if (closed) {
            return;
        }
        boolean locked = lock();
        try {
            close0(true, true);
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * Marks the store closed and, if asked, replays the pending log. Then it closes the index, the
     * data file and, in buffered mode, the separate read handle, logging each failure.
     */
    void close0(boolean save, boolean closefs) {
        closed = true;
        if (save && (baos != null)) {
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

            if (!closed) {
                return;
            }
        }


        try {
            if (indexrf != null) {
                indexrf.close();
            }
        } catch (Throwable ioExc) {
            log.fault(LOG, logPrefix + "Error closing file ", ioExc);
        }

        try {
            if (datarf != null) {
                datarf.close();
            }

            if (baos != null && !singleDataRF && read_datarf != null) {
                read_datarf.close();
            }
        } catch (Throwable ioExc) {
            log.fault(LOG, logPrefix + "Error closing file ", ioExc);
        }
    }

    private void synchFD() {
        synchFD(false);
    }

    /**
     * Forces both files to the device when forced or enabled. The first SyncFailedException
     * disables syncing for the rest of the run.
     */
    void synchFD(boolean force) {
        if (force || canSynch) {
            try {
                if (indexrfFD != null) {
                    indexrfFD.sync();
                }

                if (datarfFD != null) {
                    datarfFD.sync();
                }
            } catch (SyncFailedException sfe) {
                canSynch = false;
                log.warning(logPrefix + "[DB] The explicit DB synchronization failed. The reason can be either because the system does not support this feature or because the system cannot guarantee that all the buffers have been synchronized with physical media. The further explicit synchronization will be disabled.", sfe);
            }
        }
    }

    /**
     * Prepends the node to its parent's child list, or to the root list when the parent is -1. A
     * node whose parent id is not in infos is removed from the map instead.
     */
    private void insertInTree(InfoElement info) {
        if (info.parent != -1) {
            InfoElement parentInfo = (InfoElement) infos.get(info.parent);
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
     * Write path for object values. It validates the value and stashes val and invalid in fields
     * for write(). Afterwards it always clears them, releases the baos lock the inner call took,
     * calls modify(), then releases the DB lock if this call acquired it.
     */
    protected void setValue(String root, String[] name, Object val, byte type, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            // Null is allowed only with DB.EMPTY, and object arrays are limited to String[] and
            // Externalizable[].
            if (val == null && type != DB.EMPTY) {
                throw new IllegalArgumentException("Value can be null only if type is DB.EMPTY!");
            }
            if ((val instanceof Object[]) && !(val instanceof String[]) && !(val instanceof Externalizable[])) {
                throw new IllegalArgumentException(NLS.fmt("Type not Supported: {0}", val.getClass().getName()));
            }
            this.val = val;
            this.invalid = invalid;
            setValue(root, name, type);
        } finally {
            this.val = null;
            this.invalid = null;
            try {
                if (debug) {
                    end(0, root);
                }
                // The baos lock is released before modify(), which may run a save in this thread
                // that locks baos itself.
                if (b_locked) {
                    baos.unlock();
                }
                modify();
            } finally {
                if (locked) {
                    unlock();
                }
            }
        }
    }

    /**
     * May wait for another transaction in joinTransaction. It holds the baos lock for the whole
     * write and adds the array bit for array values; for example, String type 2 becomes 3.
     * Externalizable arrays (21) are wrapped in ExternalizableArray before setInfo.
     */
    void setValue(String root, String[] name, byte type) throws IOException {
        joinTransaction(true, true);
        if (closed) {
            throw new IOException("DB Closed.");
        }

        if (debug) {
            begin();
        }

        if (baos != null) {
            baos.lock();
            b_locked = true;
        }
        if (val != null && val.getClass().isArray()) {
            type |= 1;
        }
        if (type == 21) {
            val = new ExternalizableArray((Externalizable[]) val);
        }
        setInfo(root, name, type);

        // Unbuffered writes are already in the files; they are synced here when syncing is
        // enabled.
        if (baos == null) {
            synchFD();
        }
    }

    /**
     * The primitive overloads pass the value in i_val, l_val or d_val. write() uses those because
     * val is null outside the Object overload, whose finally block clears it.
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
            try {
                if (debug) {
                    end(0, root);
                }
                if (b_locked) {
                    baos.unlock();
                }
                modify();
            } finally {
                if (locked) {
                    unlock();
                }
            }
        }
    }

    /**
     * Same flow as the int overload, with l_val and type 8.
     */
    protected void setValue(String root, String[] name, long val, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            l_val = val;
            this.invalid = invalid;
            setValue(root, name, (byte) 8);
        } finally {
            this.invalid = null;
            try {
                if (debug) {
                    end(0, root);
                }
                if (b_locked) {
                    baos.unlock();
                }
                modify();
            } finally {
                if (locked) {
                    unlock();
                }
            }
        }
    }

    /**
     * Same flow as the int overload, with d_val and type 18.
     */
    protected void setValue(String root, String[] name, double val, InfoElement invalid) throws IOException {
        boolean locked = lock();
        b_locked = false;
        try {
            d_val = val;
            this.invalid = invalid;
            setValue(root, name, (byte) 18);
        } finally {
            this.invalid = null;
            try {
                if (debug) {
                    end(0, root);
                }
                if (b_locked) {
                    baos.unlock();
                }
                modify();
            } finally {
                if (locked) {
                    unlock();
                }
            }
        }
    }

    /**
     * find returns the deepest existing node and leaves c[0] at the first missing segment. A
     * complete path is rewritten in place. Otherwise the missing root, empty intermediate nodes
     * and the leaf are created, each appended to its sibling list. Example: root "a", name
     * {"b","c"}, a/b present: find returns b with c[0] 1, and leaf c is created.
     */
    private void setInfo(String root, String[] name, byte type) throws IOException {
        int[] c = { 0 };

        InfoElement next;
        InfoElement info = find(root, name, c);
        if (c[0] == name.length || name[c[0]] == null) {
            // In a transaction the node is first replaced by a shadow copy, so rollback can bring
            // back the original.
            if (isInTransaction == 1) {
                info = copyInfo(info, 0, null, info.parent);
            }
            write(info, type, false);
        } else {
            InfoElement parentInfo = null;
            if (info == null) {
                // Without a root argument, the first name segment names the root.
                if (root == null) {
                    root = name[c[0]++];
                }

                if (name.length == c[0]) {
                    // A supplied invalid element is reused for the leaf and, in a transaction,
                    // recorded as a new node (modified 1).
                    if (invalid == null) {
                        info = new InfoElement(newID++, -1, type, root, DBImpl.this);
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
                    if (first == null) {
                        first = info;
                    } else {
                        for (next = first; next.next != null; next = next.next) {
                        }
                        next.next = info;
                    }
                    return;
                } else {
                    info = new InfoElement(newID++, -1, 0, root, DBImpl.this);
                    write(info, 0, true);
                    infos.put(info.id, info);
                    if (first == null) {
                        first = info;
                    } else {
                        for (next = first; next.next != null; next = next.next) {
                        }
                        next.next = info;
                    }
                }
            }
            parentInfo = info;
            int len = c[0];
            // Creates empty nodes for every missing segment except the last; a null entry ends the
            // path early.
            for (; len + 1 < name.length && name[len + 1] != null; len++) {
                info = new InfoElement(newID++, parentInfo.id, 0, name[len], DBImpl.this);
                write(info, 0, true);
                infos.put(info.id, info);

                if (parentInfo.first == null) {
                    parentInfo.first = info;
                } else {
                    for (next = parentInfo.first; next.next != null; next = next.next) {
                    }
                    next.next = info;
                }
                parentInfo = info;
            }

            if (invalid == null) {
                info = new InfoElement(newID++, parentInfo.id, type, name[len], DBImpl.this);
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

            if (parentInfo.first == null) {
                parentInfo.first = info;
            } else {
                for (next = parentInfo.first; next.next != null; next = next.next) {
                }
                next.next = info;
            }
        }
    }

    /**
     * Writes the node's name and value as one data block at an address from getNewAddress, then
     * the index record through writeIndex. For an existing node, the old block is freed only after
     * the new address is chosen, so the new value never lands on the old bytes. Lengths always
     * include nameL.
     */
    protected void write(InfoElement info, int type, boolean isNew) throws IOException {
        OutputStream dataOut = writePrepare(info, type, isNew);

        boolean dataFlushed = false;
        int newLen = 0;
        long newAddress = 0;

        // Odd types are arrays; type 21 (Externalizable array) goes through the second switch
        // together with 20.
        if ((type & 1) != 0 && type != 21) {
            switch (type ^ 1) {
                case 2:
                    String[] strings = (String[]) val;
                    int utfLen;
                    // String array block: name, a 4-byte count, then each string through writeUTF.
                    // For example, {"a","bc"} adds 4 + 3 + 4 bytes to nameL.
                    newLen = (info.nameL) + 4;
                    boolean useLongString = false;
                    List bytes = null;
                    for (int i = 0; i < strings.length; i++) {
                        if (useLongString || (utfLen = utflen(strings[i])) < MARGIN_LENGTH) {
                            newLen += utflen(strings[i]);
                        } else {
                            useLongString = true;
                            bytes = new ArrayList(strings.length);
                            newLen = (info.nameL) + 4;
                            for (int j = 0; j < strings.length; j++) {
                                byte[] byteArr = strings[j].getBytes("UTF8");
                                bytes.add(byteArr);
                                newLen += byteArr.length;
                                newLen += 4;
                            }
                            break;
                        }
                    }

                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeInt(strings.length, dataOut);
                    if (useLongString) {
                        // Keeps the array bit: 22 | 1 gives 23.
                        type = (LONG_STRING | (type & 1));
                        byte[] byteArr;
                        for (int i = 0; i < strings.length; i++) {
                            byteArr = (byte[]) bytes.get(i);
                            PDataStream.writeInt(byteArr.length, dataOut);
                            dataOut.write(byteArr);
                        }
                    } else {
                        for (int i = 0; i < strings.length; i++) {
                            PDataStream.writeUTF(strings[i], dataOut);
                        }
                    }

                    break;
                case 4:
                    int[] arr = (int[]) val;
                    newLen = (arr.length) * 4 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < arr.length; i++) {
                        PDataStream.writeInt(arr[i], dataOut);
                    }
                    break;
                case 6:
                    short[] shorts = (short[]) val;
                    newLen = (shorts.length) * 2 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < shorts.length; i++) {
                        PDataStream.writeShort(shorts[i], dataOut);
                    }
                    break;
                case 8:
                    long[] longs = (long[]) val;
                    newLen = (longs.length) * 8 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < longs.length; i++) {
                        PDataStream.writeLong(longs[i], dataOut);
                    }
                    break;
                case 10:
                    boolean[] booleans = (boolean[]) val;
                    newLen = booleans.length + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < booleans.length; i++) {
                        dataOut.write(booleans[i] ? 1 : 0);
                    }
                    break;
                case 12:
                    byte[] barr = (byte[]) val;
                    newLen = barr.length + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    dataOut.write(barr, 0, barr.length);
                    break;
                case 14:
                    char[] chars = (char[]) val;
                    newLen = (chars.length) * 2 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < chars.length; i++) {
                        PDataStream.writeChar(chars[i], dataOut);
                    }
                    break;
                case 16:
                    float[] floats = (float[]) val;
                    newLen = (floats.length) * 4 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < floats.length; i++) {
                        PDataStream.writeFloat(floats[i], dataOut);
                    }
                    break;
                case 18:
                    double[] doubles = (double[]) val;
                    newLen = (doubles.length) * 8 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    for (int i = 0; i < doubles.length; i++) {
                        PDataStream.writeDouble(doubles[i], dataOut);
                    }
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    newLen = info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    break;
                case 2:
                    // newLen counts writeUTF's 2-byte prefix through utflen. At 65535 or more the
                    // value is written as raw bytes without a prefix, and readVal takes its size
                    // from length - nameL.
                    newLen = (info.nameL) + utflen((String) val);
                    if (newLen < MARGIN_LENGTH) {
                        newAddress = getNewAddress(newLen);
                        PDataStream.writeUTF(info.name, dataOut);
                        PDataStream.writeUTF((String) val, dataOut);
                    } else {
                        type = LONG_STRING;
                        byte[] toAdd = ((String) val).getBytes("UTF8");
                        newLen = (info.nameL) + toAdd.length;
                        newAddress = getNewAddress(newLen);
                        PDataStream.writeUTF(info.name, dataOut);
                        dataOut.write(toAdd);
                    }
                    break;
                case 4:
                    newLen = 4 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeInt(val == null ? i_val : ((Integer) val).intValue(), dataOut);
                    break;
                case 6:
                    newLen = 2 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeShort(((Short) val).shortValue(), dataOut);
                    break;
                case 8:
                    newLen = 8 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeLong(val == null ? l_val : ((Long) val).longValue(), dataOut);
                    break;
                case 10:
                    newLen = 1 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    dataOut.write(((Boolean) val).booleanValue() ? 1 : 0);
                    break;
                case 12:
                    newLen = 1 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    dataOut.write(((Byte) val).byteValue());
                    break;
                case 14:
                    newLen = 2 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeChar(((Character) val).charValue(), dataOut);
                    break;
                case 16:
                    newLen = 4 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeFloat(((Float) val).floatValue(), dataOut);
                    break;
                case 18:
                    newLen = 8 + info.nameL;
                    newAddress = getNewAddress(newLen);

                    PDataStream.writeUTF(info.name, dataOut);
                    PDataStream.writeDouble(val == null ? d_val : ((Double) val).doubleValue(), dataOut);
                    break;
                // Externalizable values. Unbuffered mode serialises name and object into tmp to
                // learn the size before allocating, then writes and flushes them directly.
                // Buffered mode lets baos.write serialise into the log and return the length.
                case 20:
                case 21:
                    newAddress = info.address;
                    try {
                        if (baos == null) {
                            if (tmp == null) {
                                tmp = new ByteArrayOutputStream();
                            }
                            PDataStream.writeUTF(info.name, tmp);
                            ((Externalizable) val).writeObject(tmp);
                            byte[] data = tmp.toByteArray();
                            newLen = data.length;
                            newAddress = getNewAddress(newLen);
                            if (buff_datarf == null) {
                                throw new IOException("Closed");
                            }
                            buff_datarf.write(data);
                            buff_datarf.flush();
                            dataFlushed = true;
                        } else {
                            newLen = baos.write((Externalizable) val, info);
                            // If baos.write moved info.address, this swap puts the old address
                            // back into info for addEmpty below and passes the new one to
                            // writeIndex.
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
                        if (tmp != null) {
                            tmp.reset();
                        }
                    }
                    break;
            }
        }
        // Frees the previous block of a rewritten node; info.address and info.length still
        // describe that block here.
        if (!isNew) {
            addEmpty(info.address, info.length);
        }

        writeIndex(info, type, isNew, dataFlushed, newLen, newAddress);
    }

    /**
     * Computes nameL for new nodes and picks the output. In buffered mode, except for type 20, it
     * records where the block starts in baos: iteration, buffer counter and offset.
     * streamFromBuffer and writeInfo use these to read the value back before it is saved.
     */
    private OutputStream writePrepare(InfoElement info, int type, boolean isNew) {
        if (isNew) {
            info.nameL = utflen(info.name);
        }

        if ((baos != null) && (type != 20)) {
            info.dataIndex = baos.counter;
            info.dataIteration = baos.iteration;
            info.dataOff = baos.offset;
            return baos;
        } else {
            return buff_datarf;
        }
    }

    /**
     * Writes the 30-byte index record. New nodes reuse the most recently freed slot, else append
     * at indexL; existing nodes keep their slot. Unbuffered mode flushes the data first and writes
     * at the slot; buffered mode logs tag 1 and the slot address first. indexL and dataL then grow
     * when appending at the end.
     */
    private void writeIndex(InfoElement info, int type, boolean isNew, boolean dataFlushed, int newLen, long newAddress) throws IOException {
        long newIndexAddr = indexL;

        if (isNew) {
            if (freeIndex.size() > 0) {
                FreeBlock b = freeIndex.remove(freeIndex.size() - 1);
                newIndexAddr = b.address;
            }
        } else {
            newIndexAddr = info.indexAddr;
        }

        OutputStream indexOut;
        if (baos == null) {
            if (!dataFlushed) {
                buff_datarf.flush();
            }
            indexrf.seek(newIndexAddr);
            indexOut = buff_indexrf;
        } else {
            info.indexIndex = baos.counter;
            info.indexIteration = baos.iteration;
            info.indexOff = baos.offset;
            indexOut = baos;
            baos.write(1);
            PDataStream.writeLong(newIndexAddr, baos);
        }

        indexOut.write(1);
        PDataStream.writeInt(info.id, indexOut);
        PDataStream.writeInt(info.parent, indexOut);
        PDataStream.writeLong(newAddress, indexOut);
        PDataStream.writeLong(info.pid, indexOut);
        indexOut.write(type);
        PDataStream.writeInt(newLen, indexOut);

        if (baos == null) {
            buff_indexrf.flush();
        }

        info.address = newAddress;
        info.indexAddr = newIndexAddr;
        info.length = newLen;
        info.itype = type;

        // For example, with indexL 38, a record written at 38 moves indexL to 68.
        if (info.indexAddr == indexL) {
            indexL += 30;
        }

        if (info.address == dataL) {
            dataL += info.length;
        }

        if (info.deleted) {
            info.deleted = false;
        }
    }

    /**
     * First fit over the sorted free list, shrinking or removing the block used; otherwise appends
     * at dataL after checking maxL. Unbuffered mode seeks the data file there; buffered mode logs
     * tag 2, the address and the length, 13 bytes in front of the block. Example: free
     * (0,8),(40,50) and length 20 give 40, leaving (60,30).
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
            if (maxL != 0 && dataL + indexL + newLength > maxL) {
                throw new IOException("DB max reached");
            }
            address = dataL;
        }

        if (baos == null) {
            datarf.seek(address);
        } else {
            baos.write(2);
            PDataStream.writeLong(address, baos);
            PDataStream.writeInt(newLength, baos);
        }

        return address;
    }

    /**
     * Returns a stream over a value still held in baos, or null once it has been saved (iteration
     * changed or its buffer already flushed). The check is repeated under the baos lock because a
     * save may run in between. The start skips the 13 log bytes and the name, and can move once
     * into the next buffer.
     */
    InputStream streamFromBuffer(InfoElement info) {
        InputStream is = null;

        if (info.dataOff != -1 && info.dataIteration == baos.iteration && info.dataIndex >= baos.stored) {
            baos.lock();
            if (info.dataIteration == baos.iteration && info.dataIndex >= baos.stored) {
                ArrayList<byte[]> buffers = null;
                byte[] buffer;
                int readOff = (info.dataOff + 13 + info.nameL);
                int index = info.dataIndex - baos.stored;
                if (readOff >= baos.buffer.length) {
                    index++;
                    readOff -= baos.buffer.length;
                }

                // len is the value size without the name.
                int len = info.length - info.nameL;

                // Number of further buffers the value reaches into. With 4096-byte buffers and
                // offset 4000, length 50 gives 0 and length 200 gives 1.
                int vectorSize = (len + readOff) / (baos.buffer.length + 1);

                if (vectorSize == 0) {
                    if (baos.buffers == null || index == baos.buffers.size()) {
                        // The value lies in the buffer baos still writes into; shared makes save()
                        // allocate a fresh buffer when it resets baos.
                        baos.shared = true;
                        buffer = baos.buffer;
                    } else {
                        buffer = baos.buffers.get(index);
                    }
                } else {
                    buffer = baos.buffers.get(index++);
                    if (vectorSize > 0) {
                        buffers = new ArrayList<byte[]>(vectorSize);
                    } else {
                        buffers = new ArrayList<byte[]>();
                    }
                    for (int i = 0; i < vectorSize - 1; i++) {
                        buffers.add(baos.buffers.get(index++));
                    }
                    if (index == baos.buffers.size()) {
                        baos.shared = true;
                    } else {
                        buffers.add(baos.buffers.get(index));
                    }
                    buffers.add(baos.buffer);
                }
                bais.init(buffer, readOff, len, buffers);
                is = bais;
            }
            baos.unlock();
        }
        return is;
    }

    /**
     * Returns null when the path does not exist or the node is empty (type 0).
     */
    protected Object getValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            return ((c[0] != name.length && name[c[0]] != null) || info.itype == 0 ? null : getValue(info));
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    protected double getDoubleValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            return getDoubleValue(findInfo(root, name, 18));
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    protected long getLongValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            return getLongValue(findInfo(root, name, 8));
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    protected int getIntValue(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            return getIntValue(findInfo(root, name, 4));
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * Requires the full path and, unless itype is -1, an exact type match; otherwise it throws
     * IllegalArgumentException.
     */
    private final InfoElement findInfo(String root, String[] name, int itype) {
        int[] c = { 0 };
        InfoElement info = find(root, name, c);
        boolean exists = c[0] == name.length || name[c[0]] == null;
        if (!exists) {
            throw new IllegalArgumentException("The node doesn't exist");
        }

        if (itype != -1 && info.itype != itype) {
            throw new IllegalArgumentException(NLS.fmt("The node is not the expected type {0} but {1}",
                    Integer.toString(itype), Integer.toString(info.itype)));
        }

        return info;
    }

    /**
     * Reads from the unsaved log when possible, else from the data file at address + nameL, just
     * past the name. After a buffer read it clears baos.shared.
     */
    Object getValue(InfoElement info) throws IOException {
        if (info.itype == 20) {
            throw new IllegalArgumentException("Node Is Externalizable");
        }

        InputStream is = streamFromBuffer(info);
        Object result;
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = readVal(info.itype, info.length - info.nameL, proxy_read_datarf);
        } else {
            result = readVal(info.itype, info.length - info.nameL, is);
            is.close();
            baos.shared = false;
        }
        return result;
    }

    /**
     * Typed readers: the same two sources as getValue, after checking the stored type (4, 8 and 18
     * in turn).
     */
    int getIntValue(InfoElement info) throws IOException {
        if (info.itype != 4) {
            throw new IllegalArgumentException("Node Is Not Integer");
        }
        int result;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = PDataStream.readInt(proxy_read_datarf);
        } else {
            result = PDataStream.readInt(is);
            is.close();
            baos.shared = false;
        }
        return result;
    }

    long getLongValue(InfoElement info) throws IOException {
        if (info.itype != 8) {
            throw new IllegalArgumentException("Node Is Not Long");
        }
        long result;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = PDataStream.readLong(proxy_read_datarf);
        } else {
            result = PDataStream.readLong(is);
            is.close();
            baos.shared = false;
        }
        return result;
    }

    double getDoubleValue(InfoElement info) throws IOException {
        if (info.itype != 18) {
            throw new IllegalArgumentException("Node Is Not Double");
        }
        double result;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            result = PDataStream.readDouble(proxy_read_datarf);
        } else {
            result = PDataStream.readDouble(is);
            is.close();
            baos.shared = false;
        }
        return result;

    }

    /**
     * Copies up to len value bytes into byteArray at off and returns the count read; returns -1
     * for a missing or empty node.
     */
    protected int getValue(String root, String[] name, byte[] byteArray, int off, int len) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }
            if (len < 0 || len > byteArray.length - off) {
                throw new IndexOutOfBoundsException();
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            return ((c[0] != name.length && name[c[0]] != null) || info.itype == 0 ? -1 : getValue(info, byteArray, off, len));
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    int getValue(InfoElement info, byte[] byteArray, int off, int len) throws IOException {
        // len is capped to the value size.
        if (len > (info.length - info.nameL)) {
            len = info.length - info.nameL;
        }
        int read;
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, -1);
            read = proxy_read_datarf.read(byteArray, off, len);
        } else {
            read = is.read(byteArray, off, len);
            is.close();
            baos.shared = false;
        }
        return read;
    }

    /**
     * Throws for a missing path; the object reads its own state from the stream.
     */
    protected void getValue(String root, String[] name, Externalizable val) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null) {
                throw new IllegalArgumentException("No Such Node");
            }
            getValue(info, val);
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * Arrays are read through an ExternalizableArray wrapper around the caller's array.
     */
    protected void getValue(String root, String[] name, Externalizable[] val) throws IOException {
        ExternalizableArray result = new ExternalizableArray(val);
        getValue(root, name, result);
    }

    /**
     * The stream handed to readObject is closed afterwards. For file reads, the field gets a new
     * RASInProxy built from it. For buffer reads, bais is replaced, so later streamFromBuffer
     * calls init another object.
     */
    void getValue(InfoElement info, Externalizable val) throws IOException {
        if (info.itype == 0) {
            throw new IllegalArgumentException("Node Is Empty");
        }
        InputStream is = streamFromBuffer(info);
        if (is == null) {
            proxy_read_datarf.start(info.address + info.nameL, info.length - info.nameL);
            is = proxy_read_datarf;
            proxy_read_datarf = new RASInProxy(proxy_read_datarf);
        } else {
            bais = new ByteArrayIS();
        }

        try {
            val.readObject(is);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exc) {
            throw (exc instanceof IOException ? (IOException) exc : new IOException(exc.toString()));
        } finally {
            is.close();
            if (baos != null) {
                baos.shared = false;
            }
        }
    }

    /**
     * Decodes a value of the given type; length is the value size in bytes and sets array element
     * counts. For example, 12 bytes of type 5 (int array) give 3 ints. Unknown types throw
     * IOException.
     */
    private Object readVal(int type, int length, InputStream is) throws IOException {
        if ((type & 1) == 0) {
            switch (type) {
                case 2:
                    return PDataStream.readUTF(is);
                case 4:
                    return new Integer(PDataStream.readInt(is));
                case 6:
                    return new Short(PDataStream.readShort(is));
                case 8:
                    return new Long(PDataStream.readLong(is));
                case 10:
                    return (is.read() == 1 ? Boolean.TRUE : Boolean.FALSE);
                case 12:
                    return new Byte((byte) is.read());
                case 14:
                    return new Character(PDataStream.readChar(is));
                case 16:
                    return new Float(PDataStream.readFloat(is));
                case 18:
                    return new Double(PDataStream.readDouble(is));
                case LONG_STRING:
                    byte[] toConvert = new byte[length];
                    is.read(toConvert, 0, length);
                    return new String(toConvert, "UTF8");
            }
        } else {
            switch (type ^ 1) {
                case 2:
                    int len = PDataStream.readInt(is);
                    String[] strings = new String[len];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = PDataStream.readUTF(is);
                    }
                    return strings;
                case 4:
                    int[] ints = new int[length / 4];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = PDataStream.readInt(is);
                    }
                    return ints;
                case 6:
                    short[] shorts = new short[length / 2];
                    for (int i = 0; i < shorts.length; i++) {
                        shorts[i] = PDataStream.readShort(is);
                    }
                    return shorts;
                case 8:
                    long[] longs = new long[length / 8];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = PDataStream.readLong(is);
                    }
                    return longs;
                case 10:
                    boolean[] booleans = new boolean[length];
                    for (int i = 0; i < booleans.length; i++) {
                        booleans[i] = is.read() == 1 ? true : false;
                    }
                    return booleans;
                case 12:
                    byte[] bytes = new byte[length];
                    is.read(bytes, 0, bytes.length);
                    return bytes;
                case 14:
                    char[] chars = new char[length / 2];
                    for (int i = 0; i < chars.length; i++) {
                        chars[i] = PDataStream.readChar(is);
                    }
                    return chars;
                case 16:
                    float[] floats = new float[length / 4];
                    for (int i = 0; i < floats.length; i++) {
                        floats[i] = PDataStream.readFloat(is);
                    }
                    return floats;
                case 18:
                    double[] doubles = new double[length / 8];
                    for (int i = 0; i < doubles.length; i++) {
                        doubles[i] = PDataStream.readDouble(is);
                    }
                    return doubles;
                case LONG_STRING:
                    int len2 = PDataStream.readInt(is);
                    String[] strings2 = new String[len2];
                    for (int j = 0; j < strings2.length; j++) {
                        int currentLength = PDataStream.readInt(is);
                        byte[] toConvert2 = new byte[currentLength];
                        is.read(toConvert2, 0, currentLength);
                        strings2[j] = new String(toConvert2, "UTF8");
                    }
                    return strings2;
            }
        }

        throw new IOException(NLS.fmt("Bad type: {0}", Integer.toString(type)));
    }

    /**
     * For a missing path, returns a new InfoElement with a fresh id built from the path and not
     * stored in infos; otherwise returns the existing node with its path set.
     */
    protected DBNode getNode(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null) {
                info = new InfoElement(newID++, root, name, DBImpl.this);
            } else {
                info.setPath(root, name, 0, false);
            }
            return info;
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * True when find consumed the whole path or stopped at a null terminator.
     */
    protected boolean isPresent(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            find(root, name, c);
            return (c[0] != name.length && name[c[0]] != null ? false : true);
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * Masks off the array bit with 0x7E and reports LONG_STRING as 2; for example, type 23 becomes
     * 22 and then 2.
     */
    protected byte getType(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null) {
                throw new IOException("No Such Node");
            } else {
                byte type = (byte) (info.itype & 0x7E);
                return type != LONG_STRING ? type : (byte) 2;
            }
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    protected boolean isArray(String root, String[] name) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null) {
                throw new IOException("No Such Node");
            } else {
                return (info.itype & 1) != 0 ? true : false;
            }
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * An empty name deletes every root (when root is null) or every child of root; otherwise the
     * addressed node and its subtree go, and a missing node is ignored. The loop reads
     * toDelete.next after removal, which removal leaves set.
     */
    protected void delete(String root, String[] name) throws IOException {
        boolean locked = lock();
        boolean bLocked = false;
        try {
            joinTransaction(true, true);
            if (debug) {
                begin();
            }
            if (baos != null) {
                baos.lock();
                bLocked = true;
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            if (name == null || name.length == 0) {
                InfoElement toDelete;
                if (root == null) {
                    toDelete = first;
                } else {
                    toDelete = (info == null ? null : info.first);
                }
                while (toDelete != null) {
                    removeInfo(toDelete, true);
                    toDelete = toDelete.next;
                }
            } else if (info != null && (c[0] == name.length || name[c[0]] == null)) { // node exists
                removeInfo(info, true);
            }
        } finally {
            try {
                if (debug) {
                    end(0, root);
                }
                if (bLocked) {
                    baos.unlock();
                }
                modify();
            } finally {
                if (locked) {
                    unlock();
                }
            }
        }
    }

    /**
     * Marks the index slot deleted with tag 0, directly or as log tag 3. Then it frees the data
     * block and records the slot in freeIndex.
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
     * Removes children first. Inside an active transaction, a node that is not itself a new copy
     * is only marked modified 2 and listed for commit. Otherwise it leaves the map, which gets its
     * originalInfo back, and is unlinked and deleted on disk.
     */
    void removeInfo(InfoElement info, boolean subtree) throws IOException {
        if (subtree) {
            InfoElement child = info.first;
            while (child != null) {
                removeInfo(child, true);
                child = child.next;
            }
        }

        if (isInTransaction == 1 && info.modified != 1) {
            info.modified = 2;
            modifiedInfos.add(info);
        } else {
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
        }
    }

    /**
     * Unlinks the node from its parent's child list or the root list. Matching uses id and
     * modified together, because an original and its transaction copy share an id and sit in the
     * same list.
     */
    private void removeFromInfos(InfoElement info) {
        InfoElement parent = (InfoElement) infos.get(info.parent);
        if (parent == null) { // without parent
            if (first.id == info.id && first.modified == info.modified) {
                first = info.next;
            } else {
                removeFromList(first, info);
            }
        } else { // has parent
            if (parent.first.id == info.id && parent.first.modified == info.modified) {
                parent.first = info.next;
            } else {
                removeFromList(parent.first, info);
            }
        }
    }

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
     * Finds the root among the root nodes by name, taking only a node whose validity code is
     * NODE_VALID, then follows child names. Returns the deepest node found with c[0] at the first
     * unmatched segment, or null when the root is missing. Example: {"a","b","x"} with a/b present
     * gives b and c[0] 2.
     */
    InfoElement find(String root, String[] name, int[] c) {
        InfoElement info = first;
        boolean found = false;
        int begin = 0;

        if (root == null) {
            if (name == null || name.length == 0) {
                return null;
            }
            root = name[0];
            begin = 1;
        }

        while (info != null) {
            if (debug && info.name == null) {
                throw info.debugException;
            }
            if (info.name.equals(root) && info.getValidityCode(false) == InfoElement.NODE_VALID) {
                found = true;
                break;
            }
            info = info.next;
        }

        if (found && info != null) {
            if (name == null || name.length == 0) {
                return info;
            }

            InfoElement subinfo;
            c[0] = begin;
            while (c[0] < name.length && name[c[0]] != null) {
                subinfo = info.find0(name[c[0]]);
                if (subinfo != null) {
                    info = subinfo;
                } else {
                    return info;
                }
                c[0]++;
            }
            return info;
        }

        return null;
    }

    /**
     * Names of the valid root nodes.
     */
    List getNodes() {
        ArrayList nodes = new ArrayList(4);
        InfoElement info = first;
        while (info != null) {
            if (debug && info.name == null) {
                throw info.debugException;
            }
            if (info.isValid()) {
                nodes.add(info.name);
            }
            info = info.next;
        }
        return nodes;
    }

    /**
     * Lists the names of valid children of the node, or of the roots when root is null and name is
     * empty. The result is filtered to empty nodes, value nodes or all; a missing or partial path
     * gives an empty array.
     */
    protected String[] list(String root, String[] name, byte listWhat) throws IOException {
        boolean locked = lock();
        try {
            joinTransaction(true, false);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            InfoElement next;
            if (info == null) {
                if (root != null || name.length != 0) {
                    return DBWrapper.EMPTY_STRING_ARRAY;
                }
                next = first;
            } else {
                if (c[0] < name.length && name[c[0]] != null) {
                    return DBWrapper.EMPTY_STRING_ARRAY;
                }
                next = info.first;
            }

            ArrayList<String> v = new ArrayList<String>();

            while (next != null) {
                if ((listWhat == DB.TYPE_NODE && next.itype == 0) || (listWhat == DB.TYPE_LEAF && next.itype != 0)
                        || (listWhat == DB.TYPE_ALL)) {

                    if (next.isValid()) {
                        v.add(next.name);
                    }
                }
                next = next.next;
            }

            String[] listed = new String[v.size()];
            v.toArray(listed);
            return listed;
        } finally {
            if (locked) {
                unlock();
            }
        }
    }

    /**
     * Writes cr's value and those of its valid descendants under root at relPath, growing and
     * shrinking relPath during the walk. Nodes without a value come back only as parents of valued
     * ones.
     */
    private void moveToRoot0(String root, DBNode cr, List relPath) throws IOException {
        Object value = cr.getValue();
        if (value != null) {
            String[] spath = new String[relPath.size()];
            for (int j = 0; j < relPath.size(); j++) {
                spath[j] = (String) relPath.get(j);
            }
            setValue(root, spath, value, cr.getType(), null);
        }
        DBNode child = cr.firstChild();
        while (child != null) {
            if (child.isValid()) {
                relPath.add(child.getName());
                moveToRoot0(root, child, relPath);
                relPath.remove(relPath.size() - 1);
            }
            child = child.next();
        }
    }

    /**
     * Recreates the last path segment with its subtree directly under root, then deletes the old
     * node. Paths of fewer than two segments are left alone. Example: root r, name {"a","b"} moves
     * r/a/b to r/b.
     */
    protected void moveToRoot(String root, String[] name) throws IOException {
        if (name.length < 2) {
            return;
        }
        List relPath = new ArrayList(2);
        relPath.add(name[name.length - 1]);
        DBNode cr = getNode(root, name);
        moveToRoot0(root, cr, relPath);
        delete(root, name);
    }

    /**
     * Re-parents a node under newparent. Inside a transaction it writes a copy with the new
     * parent, so rollback can restore the original. Otherwise it relinks the node and rewrites its
     * index record with the same data address and length.
     */
    protected void move(String root, String[] name, String[] newparent) throws IOException {

        boolean locked = lock();
        boolean bLocked = false;
        try {
            joinTransaction(true, true);
            if (closed) {
                throw new IOException("DB Closed.");
            }

            if (name.length == 0 || name[0] == null) {
                throw new IOException("Can't move root");
            }

            if (debug) {
                begin();
            }

            int[] c = { 0 };
            InfoElement info = find(root, name, c);
            if (c[0] != name.length && name[c[0]] != null) {
                throw new IOException("No Such Node");
            }

            c[0] = 0;
            InfoElement newParent = find(root, newparent, c);
            if (c[0] != newparent.length && newparent[c[0]] != null) {
                throw new IOException("The parent node doesn't exist!");
            }

            if (isInTransaction == 1) {
                Object value = (info.itype == 0 ? null : getValue(info));
                if (baos != null) {
                    baos.lock();
                    bLocked = true;
                }
                copyInfo(info, info.itype, value, newParent.id);
            } else {
                removeFromInfos(info);
                info.parent = newParent.id;
                info.next = newParent.first;
                newParent.first = info;
                writeIndex(info, info.itype, false, true, info.length, info.address);

                if (baos == null) {
                    synchFD();
                }
            }
        } finally {
            try {
                if (debug) {
                    end(0, root);
                }
                if (bLocked) {
                    baos.unlock();
                }
                modify();
            } finally {
                if (locked) {
                    unlock();
                }
            }
        }
    }

    /**
     * Replays the baos log into the files. Under the DB lock it claims bit 8, or waits or returns
     * if another save holds it, and clears bit 1 so later changes trigger another pass. It then
     * snapshots pending buffers under the baos lock and replays them under the DB lock, syncing
     * after each chunk.
     */
    protected void save(boolean waitToSave) {
        int b;
        long time = 0;
        int index = 0;
        int offset = 0;
        boolean sLocked = false;
        boolean locked;
        do {
            locked = lock();
            try {
                // With waitToSave the thread waits on the monitor until the running save notifies;
                // otherwise this call leaves.
                while (!sLocked && (modified & 8) != 0) {
                    if (waitToSave) { // wait current save to end
                        unlock();
                        synchronized (this) {
                            try {
                                waiting++;
                                wait();
                            } catch (Exception exc) {
                                if (exc instanceof InterruptedException) {
                                    log.warning(String.format("Saving db %s thread interrupted", root), exc);
                                    return;
                                }
                            } finally {
                                waiting--;
                            }
                        }
                        lock();
                    } else { // another save or defragment is running
                        return;
                    }
                }
                // No unsaved changes remain: the scheduling bits are cleared, waiters woken and
                // the outer loop ends.
                if ((modified & 1) == 0) {
                    modified &= ~0x1c;
                    synchronized (this) {
                        if (waiting > 0) {
                            notifyAll();
                        }
                    }
                    if (debug) {
                        log.debug(logPrefix + "[DB] All stored ", null);
                    }
                    break;
                }
                modified |= 8;
                modified &= ~1;
                sLocked = true;
            } finally {
                if (locked) {
                    unlock();
                }
            }
            index = 0;
            offset = 0;
            // index counts the buffers in baos.buffers already handed to save_bais; offset marks
            // how far the last handed buffer, or baos.buffer, was taken.
            while (true) { // synchronize baos
                baos.lock();
                try {
                    int size = baos.counter - baos.stored;
                    if (size == index) { // db baos is empty: DONE ALL
                        // Nothing new since the last chunk, so baos is reset. A buffer a reader
                        // still uses is replaced by a new 4096-byte one, and the iteration bump
                        // sends later reads of saved nodes to the file.
                        if (baos.offset == offset) {
                            if (baos.shared) {
                                baos.buffer = new byte[4096];
                                baos.shared = false;
                            }
                            baos.counter = baos.offset = 0;
                            baos.stored = 0;
                            baos.iteration++;
                            baos.buffers = null;
                            break;
                        } else { // synch the rest that is out of all buffers
                            if (debug) {
                                log.debug(logPrefix + NLS.fmt("[DB] Start storing {0} bytes", Integer.toString(baos.offset - offset)), null);
                            }
                            save_bais.init(baos.buffer, offset, baos.offset - offset, null);
                            baos.stored += index;
                            index = 0;
                            baos.buffers = null;
                        }
                    } else {
                        // New buffers were filled. The rest of the partly taken buffer, every
                        // later buffer and the used part of baos.buffer are handed over, then the
                        // buffers taken in earlier passes are dropped. Every buffer is taken to be
                        // baos.buffer.length long.
                        ArrayList<byte[]> buffers = new ArrayList<byte[]>(size - index);
                        byte[] tosynch = baos.buffers.get(index);
                        int len = baos.buffer.length - offset;
                        int i = index + 1;
                        for (; i < size; i++) { // shared buffers/data
                            buffers.add(baos.buffers.get(i));
                            len += baos.buffer.length;
                        }
                        if (baos.offset != 0) { // all buffers + the non-empty part that is out of any buffer
                            buffers.add(baos.buffer);
                            len += baos.offset;
                        }
                        if (debug) {
                            log.debug(logPrefix + NLS.fmt("[DB] Start storing {0} bytes", Integer.toString(len)), null);
                        }
                        save_bais.init(tosynch, offset, len, buffers);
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

                locked = lock(); // synchronize to file
                try {
                    // Replays log entries until the snapshot ends; seek checks each address
                    // against indexL or dataL before writing.
                    while ((b = save_bais.read()) != -1) {
                        if (debug) {
                            time = Time.getTick();
                        }

                        try {
                            switch (b) {
                                case 1: // 3 parts for writing in the index
                                    long address = PDataStream.readLong(save_bais);
                                    seek(address, indexL, indexrf, true);
                                    if (debug) {
                                        log.debug(NLS.fmt("[DB] Storing 30 bytes in index. eof: {0}",
                                                (indexrf.getFilePointer() >= indexrf.length() ? Boolean.TRUE : Boolean.FALSE)), null);
                                    }
                                    save_bais.save(30, indexrf);
                                    break;
                                case 2: // two parts for writing in the data
                                    address = PDataStream.readLong(save_bais);

                                    seek(address, dataL, datarf, false);

                                    int dataLen = PDataStream.readInt(save_bais);
                                    if (debug) {
                                        log.debug(logPrefix + NLS.fmt("[DB] Storing {0} bytes in data. eof: {1}",
                                                Integer.toString(dataLen),
                                                (datarf.getFilePointer() >= datarf.length() ? Boolean.TRUE : Boolean.FALSE)), null);
                                    }
                                    save_bais.save(dataLen, datarf);
                                    break;
                                case 3:
                                    address = PDataStream.readLong(save_bais);

                                    seek(address, indexL, indexrf, true);

                                    if (debug) {
                                        log.debug(NLS.fmt("[DB] Storing 1 bytes in index (del index block). eof: {0}",
                                                (indexrf.getFilePointer() >= indexrf.length() ? Boolean.TRUE : Boolean.FALSE)), null);
                                    }
                                    indexrf.write(0);
                                    break;
                            }
                        } catch (Throwable ioExc) {
                            // An I/O error abandons this save: flags are cleared, waiters woken,
                            // and the rest of the snapshot is not written.
                            log.error(logPrefix + "IO Error", ioExc);
                            modified &= ~0x1c;
                            synchronized (this) {
                                if (waiting > 0) {
                                    notifyAll();
                                }
                            }
                            if (debug) {
                                log.debug(logPrefix + NLS.fmt("[DB] done for {0}", Long.toString(Time.getTick() - time)), null);
                                log.debug(logPrefix + "[DB] All stored ", null);
                            }
                            return;
                        }
                        if (debug) {
                            log.debug(logPrefix + NLS.fmt("[DB] done for {0}", Long.toString(Time.getTick() - time)), null);
                        }
                    }
                } finally {
                    if (locked) {
                        unlock();
                    }
                }
                synchFD();
            } // end while
        } while (true);
    }

    /**
     * Size of the string as writeUTF stores it, 2-byte prefix included: 1 byte for chars 1-0x7F, 2
     * for char 0 and up to 0x7FF, 3 above that. Example: "a" plus U+00E9 plus U+20AC gives 2+1+2+3
     * = 8.
     */
    private int utflen(String str) {
        int strlen = str.length();
        int utflen = 2;
        int c;

        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        return utflen;
    }

    /**
     * Non-blocking variant: fails when the thread is interrupted, which clears the flag, or when
     * the lock is held, even by this thread.
     */
    synchronized boolean tryLock() {
        if (Thread.interrupted()) {
            return false;
        }
        if (locked) {
            return false;
        }

        locker = Thread.currentThread();
        if (debug) {
            log.debug(logPrefix + NLS.fmt("[DB {0}] locked. Thread: {1}", root, Thread.currentThread()), null);
        }
        locked = true;
        return true;
    }

    /**
     * Blocks until the DB lock is free, waiting on this object in 60-second slices and logging an
     * error after a wait of over 50 seconds. A thread that already holds the lock gets false at
     * once; callers unlock only after getting true.
     */
    synchronized boolean lock() { // return flag: new lock owner?
        while (locked) {
            try {
                if (locker != Thread.currentThread()) { // current thread is not the lock owner
                    lwaiting++;
                    long startTime = System.currentTimeMillis();
                    wait(60000);
                    if (locked) {
                        long elapsedTime = (System.currentTimeMillis()-startTime)/1000;
                        if (elapsedTime>50) {
                            log.error(NLS.fmt("Cannot acquire db {0} lock in {1} seconds, because its locked by {2}.", root, Long.valueOf(elapsedTime), locker), null);
                        }
                    }
                    lwaiting--;
                } else {
                    return false;
                }
            } catch (Throwable ignore) {
                lwaiting--;
            }
        }
        locker = Thread.currentThread();
        if (debug) {
            log.debug(logPrefix + NLS.fmt("[DB {0}] locked. Thread: {1}", root, Thread.currentThread()), null);
        }
        locked = true;
        return true;
    }

    /**
     * Does nothing when the lock is free; a thread other than the owner gets an Error.
     */
    synchronized void unlock() {
        if (locker == null) { // not locked
            return;
        }
        if (locker != Thread.currentThread()) {
            throw new Error("Illegal Lock Usage : Only the lock owner thread can unlock the DB!");
        } else {
            locked = false;
            locker = null;
            if (debug) {
                log.debug(logPrefix + "[DB] Unlocked.", null);
            }
            if (lwaiting > 0) {
                notifyAll();
            }
        }
    }

    /**
     * Debug dump of the tree with values, followed by both free lists.
     */
    protected void dumpAll() {
        log.debug("******* Dump Begin *******", null);
        InfoElement info = first;
        String off = "";
        while (info != null) {
            print(info, "");
            info = info.next;
        }
        for (int i = 0; i < free.size(); i++) {
            FreeBlock b = free.get(i);
            log.debug("FREE address: " + b.address + " size: " + b.size, null);
        }
        for (int i = 0; i < freeIndex.size(); i++) {
            FreeBlock b = freeIndex.get(i);
            log.debug("FREE IND address: " + b.address + " size: " + b.size, null);
        }
        log.debug("******* Dump End *******", null);
    }

    private void print(InfoElement info, String off) {
        log.debug(off + " INFO name: " + info.name + " id: " + info.id + " parent: "
                + info.parent + " length: " + info.length + " addr: " + info.address +
                " indexAddr: " + info.indexAddr + " pid: " + info.pid, null);
        if (info.itype != 0 && info.itype != 20) {
            try {
                log.debug(off + "Data is: " + getValue(info), null);
            } catch (IOException e) {
                log.warning(NLS.fmt("Error while getting value for InfoElement {0}", info.toString()) ,e);
            }
        }
        off += "  ";
        info = info.first;
        while (info != null) {
            print(info, off);
            info = info.next;
        }
    }

    /**
     * begin stores the tick. end logs the elapsed ticks labelled defragment (2), store (1) or
     * write (0), plus a stack trace when strace is on.
     */
    void begin() {
        time = Time.getTick();
    }

    void end(int type, String root) {
        log.debug((type == 2 ? "[DB] Defragment time " : (type == 1 ? "[DB] Store time " : "[DB] Write time ")) + (Time.getTick() - time) +
                " BID: " + root + " : " + Thread.currentThread() + " modified:" + modified, null);
        if (strace) {
            new Exception("***").printStackTrace();
        }
    }

    /**
     * Pid of the transaction that owns the store, mirrored in the index header; -1 when there is
     * none.
     */
    long currentTransactionPid = -1;

    // 0: no transaction, 1: transaction active, 2: committing or rolling back
    int isInTransaction = 0;

    /**
     * Nodes created (modified 1) or marked for deletion (modified 2) in the current transaction.
     */
    ArrayList<InfoElement> modifiedInfos = new ArrayList<InfoElement>();

    /**
     * Pids waiting for the store, with the current or next owner at the head; -2 stands for a
     * non-transactional writer.
     */
    private final LinkedList transactionQueue = new LinkedList();

    /**
     * Milliseconds per wait in waitTransaction, from mbs.db.transaction.timeout.
     */
    private static int transactionTimeout = 5000;

    /**
     * Writes a shadow copy with the same id and the given type, value and parent, keeping info's
     * children. originalInfo keeps pointing at the node as it was before the transaction, even
     * across repeated copies. The old node goes through removeInfo, and the copy takes its place
     * in infos and the tree. The value fields write() reads are saved and restored around the
     * call.
     */
    InfoElement copyInfo(InfoElement info, int type, Object value, int parent) throws IOException {
        Object val = this.val;
        int ival = i_val;
        long lval = l_val;
        double dval = d_val;
        InfoElement newInfo = new InfoElement(info.id, parent, type, info.name, DBImpl.this);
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
        newInfo.originalInfo = (info.modified == 1 ? info.originalInfo : info);

        removeInfo(info, false);
        infos.put(newInfo.id, newInfo);
        insertInTree(newInfo);
        return newInfo;
    }

    /**
     * Returns the caller's transaction from the manager only when its getStatus() is 0; otherwise
     * null.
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
     * Returns at once when the caller has no transaction and the store is idle or only read, or
     * when the caller's transaction already owns the store. Otherwise the caller joins, queues its
     * pid, releases the DB lock while waiting for the head of the queue, and retakes it. A
     * transaction then becomes current and its pid goes to the index header.
     */
    void joinTransaction(boolean locked, boolean write) throws IOException {
        synchronized (transactionQueue) {
            TransactionContext transaction = getTransaction();
            long pid = (transaction == null ? -2 : transaction.getPid());

            // nothing to wait for
            if ((pid == -2) && ((isInTransaction == 0) || (write == false)) || pid == currentTransactionPid) {
                return;
            }

            if (pid != -2) {
                transaction.join(this);
            }
            transactionQueue.add(new Long(pid));

            if (locked) {
                unlock();
            }

            try {
                if (pid != ((Long) transactionQueue.getFirst()).longValue()) {
                    waitTransaction(pid);
                }
            } finally {
                if (locked) {
                    lock();
                }
            }

            if (pid == -2) {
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
     * Waits in transactionTimeout slices. If a transaction is active after a wait, the caller
     * leaves the queue and gets an IOException. It returns once its pid is at the head, and
     * otherwise passes a notify on.
     */
    private void waitTransaction(long transaction) throws IOException {
        while (true) {
            try {

                transactionQueue.wait(transactionTimeout);
            } catch (InterruptedException e) {
                log.error(logPrefix + "Transaction interrupted", e);
            }

            if (isInTransaction > 0) {
                transactionQueue.remove(new Long(transaction));
                throw new IOException("The DB is not able to execute this operation!");
            }

            if (transaction == ((Long) transactionQueue.getFirst()).longValue()) {
                break;
            }
            transactionQueue.notify();
        }
    }

    /**
     * Ends the current transaction: clears the modified list, removes the queue head, writes -1 to
     * the header if the files are open, and wakes the next waiter.
     */
    private void stopTransaction() {
        synchronized (transactionQueue) {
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
    }

    /**
     * Applies the deferred deletions (modified 2) and clears the transaction markers of every
     * listed node. Setting isInTransaction to 2 makes removeInfo act immediately. Buffered mode
     * then saves synchronously, and the store is released.
     */
    public void commit(TransactionContext transaction) {
        if (closed) {
            stopTransaction();
            return;
        }
        boolean bLocked = false;
        try {
            if (baos != null) {
                baos.lock();
                bLocked = true;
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
            if (bLocked) {
                baos.unlock();
            }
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
     * Removes the copies made in the transaction (modified 1), which puts each originalInfo back
     * into infos, and leaves the originals in place. Then it saves and releases the store like
     * commit.
     */
    public void rollback(TransactionContext transaction) {
        if (closed) {
            stopTransaction();
            return;
        }
        boolean bLocked = false;
        try {
            if (baos != null) {
                baos.lock();
                bLocked = true;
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
            if (bLocked) {
                baos.unlock();
            }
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

    static {
        // Class-wide settings read once from this bundle's context when the class loads: the
        // transaction wait slice, the rename mode and the two baos limits.
        BundleContext bc = FrameworkUtil.getBundle(DBImpl.class).getBundleContext();
        transactionTimeout = PropertyUtils.getInteger(bc, "mbs.db.transaction.timeout", 5000);
        useRename = !PropertyUtils.getBoolean(bc, "mbs.storage.norename");
        ByteArrayOS.max1 = PropertyUtils.getInteger(bc, "mbs.db.maxBuffers1", 50);
        ByteArrayOS.max2 = PropertyUtils.getInteger(bc, "mbs.db.maxBuffers2", 200);
    }

    /**
     * Weak interning table for node names read at load; an entry disappears once no node uses that
     * name.
     */
    private static WeakHashMap pool = new WeakHashMap(10);
}
