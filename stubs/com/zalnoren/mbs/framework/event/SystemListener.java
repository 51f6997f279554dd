/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.mbs.framework.event;

/**
 * Asked by the mbs framework whether a timeout of the system occurred.
 */
public interface SystemListener {

    boolean timeoutOccured();
}
