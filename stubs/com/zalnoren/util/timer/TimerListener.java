/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.timer;

/**
 * Is notified by the Timer of the events it was added for.
 */
public interface TimerListener {

    void timer(int event);
}
