/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.time;

/**
 * The clock used for time measurements.
 */
public final class Time {

    private Time() {
    }

    /**
     * Returns the current time in milliseconds.
     */
    public static long getTick() {
        return System.currentTimeMillis();
    }
}
