/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls. It hands the
 * messages on to slf4j.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log of a bundle. Levels: 1 error, 2 warning, 3 info, 4 debug; a message
 * is logged when its level is not above the log level or the print level.
 */
public class Log {

    private final Logger logger;
    private int logLevel = 3;
    private int printLevel = 0;

    /**
     * @param bc the context of the bundle that logs
     * @param autoClose the mbs flag for closing the log with the bundle; the
     *            slf4j logger needs no closing
     */
    public Log(BundleContext bc, boolean autoClose) {
        logger = LoggerFactory.getLogger(bc.getBundle().getSymbolicName());
    }

    private boolean enabled(int level) {
        return level <= Math.max(logLevel, printLevel);
    }

    public void error(String msg, Throwable t) {
        if (enabled(1)) {
            logger.error(msg, t);
        }
    }

    /**
     * Logs an error of the given fault code.
     */
    public void fault(int code, String msg, Throwable t) {
        if (enabled(1)) {
            logger.error("[fault " + code + "] " + msg, t);
        }
    }

    public void warning(String msg, Throwable t) {
        if (enabled(2)) {
            logger.warn(msg, t);
        }
    }

    public void info(String msg) {
        if (enabled(3)) {
            logger.info(msg);
        }
    }

    /**
     * Logs a time measurement.
     */
    public void measure(String msg) {
        if (enabled(3)) {
            logger.info(msg);
        }
    }

    public void debug(String msg, Throwable t) {
        if (enabled(4)) {
            logger.debug(msg, t);
        }
    }

    public void setPrintLevel(int level) {
        printLevel = level;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void close() {
    }
}
