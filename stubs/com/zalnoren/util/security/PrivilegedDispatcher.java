/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.security;

/**
 * Runs the operation of the given type that SecurityUtil calls privileged.
 */
public interface PrivilegedDispatcher {

    Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
