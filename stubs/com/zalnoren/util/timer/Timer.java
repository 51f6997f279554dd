/*
 * Stand-in for the mbs framework's Timer service, which is not part of this
 * project: only the members the DB bundle calls. The launcher registers it.
 */
package com.zalnoren.util.timer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Notifies listeners once after a delay (type 0) or periodically (type 1).
 */
public class Timer {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Timer");
        t.setDaemon(true);
        return t;
    });

    private final Map<List<Object>, ScheduledFuture<?>> tasks = new HashMap<>();

    /**
     * Adds the listener for the event, replacing an earlier addition for the
     * same event.
     *
     * @param priority the mbs priority of the notification, not used here
     * @param timerType 0 for one notification, 1 for one every period
     */
    public synchronized void addNotifyListener(final TimerListener listener, int priority, int timerType,
            long millis, final int event) {
        final List<Object> key = List.of(listener, event);
        removeListener(listener, event);
        Runnable notify = () -> {
            if (timerType == 0) {
                synchronized (Timer.this) {
                    tasks.remove(key);
                }
            }
            try {
                listener.timer(event);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        };
        tasks.put(key, timerType == 1
                ? executor.scheduleAtFixedRate(notify, millis, millis, TimeUnit.MILLISECONDS)
                : executor.schedule(notify, millis, TimeUnit.MILLISECONDS));
    }

    public synchronized void removeListener(TimerListener listener, int event) {
        ScheduledFuture<?> task = tasks.remove(List.of(listener, event));
        if (task != null) {
            task.cancel(false);
        }
    }
}
