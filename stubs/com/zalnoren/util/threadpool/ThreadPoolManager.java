/*
 * Stand-in for the mbs framework's ThreadPoolManager service, which is not
 * part of this project: only the members the DB bundle calls. The launcher
 * registers it.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs on pool threads.
 */
public class ThreadPoolManager {

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the job on a pool thread that bears the given name meanwhile.
     */
    public void execute(final Runnable job, final String name) {
        pool.execute(() -> {
            Thread.currentThread().setName(name);
            job.run();
        });
    }
}
