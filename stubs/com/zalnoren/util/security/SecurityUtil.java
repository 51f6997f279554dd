/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.security;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs operations with the permissions of the caller's own code only.
 */
public class SecurityUtil {

    /**
     * Calls the dispatcher's operation of the given type with up to four
     * arguments in a privileged block; its exception is passed on.
     */
    @SuppressWarnings("removal")
    public Object doPrivileged(final PrivilegedDispatcher dispatcher, final int type, Object... args)
            throws Exception {
        final Object[] a = new Object[4];
        System.arraycopy(args, 0, a, 0, args.length);
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    return dispatcher.dispatchPrivileged(type, a[0], a[1], a[2], a[3]);
                }
            });
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }
}
