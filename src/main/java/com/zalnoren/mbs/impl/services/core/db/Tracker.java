/*
 * Holds OSGi ServiceTrackers for the thread pool manager, EventAdmin and Timer services, all
 * created from one bundle context. open must be called before the getters can return a service.
 * ServiceTracker.getService returns null while no matching service is tracked. close stops all
 * three trackers.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the thread pool, event admin and timer services.
 */
public class Tracker {
  private final ServiceTracker<ThreadPoolManager, ThreadPoolManager>
      threadPoolTracker;
  private final ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker;
  private final ServiceTracker<Timer, Timer> timerTracker;

  Tracker(final BundleContext bc) {
    threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class, null);
    eventAdminTracker = new ServiceTracker(bc, EventAdmin.class, null);
    timerTracker = new ServiceTracker(bc, Timer.class, null);
  }

  void open() {
    threadPoolTracker.open();
    eventAdminTracker.open();
    timerTracker.open();
  }

  void close() {
    threadPoolTracker.close();
    eventAdminTracker.close();
    timerTracker.close();
  }

  ThreadPoolManager getThreadPoolManager() {
    return threadPoolTracker.getService();
  }

  EventAdmin getEventAdmin() {
    return eventAdminTracker.getService();
  }

  Timer getTimer() {
    return timerTracker.getService();
  }
}
