/*
 * Measures tick intervals between successive timeLog calls and writes each one to a shared Log as
 * a measure message. Messages are buffered until a log exists, then flushed ahead of the next one.
 * getLog builds that log lazily, taking print and log levels from two bundle properties, and free
 * closes it and clears DBActivator.time.
 */
package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleContext;

public class LogRef
{
    static volatile Log log;
    /**
     * Both buffers hold two entries, so at most two measurements can wait for a log.
     */
    static String []msgPrefixes = new String[2], msgs = new String[2];
    static int count = 0;

    static void timeLog(String prefix)
    {
        timeLog(prefix, DBActivator.time, log);
    }

    static void timeLog(String prefix, long []time, Log log)
    {
        // time[1] keeps the previous tick and time[0] the new one, so ticks 100 then 250 give
        // "150".
        time[1] = time[0];
        String msg = String.valueOf((time[0] = Time.getTick()) - time[1]);
        if(log == null)
        {
            msgPrefixes[count] = prefix;
            msgs[count++] = msg;
        }
        else
        {
            if(msgPrefixes != null)
            {
                for(int i = 0; i < count; i++)
                {
                    log.measure(msgPrefixes[i] + ": " + msgs[i]);
                }
                // Nulling the buffers ensures buffered entries are flushed only once.
                msgPrefixes = msgs = null;
            }
            log.measure(prefix + ": " + msg);
        }
    }

    static Log getLog(BundleContext bc)
    {
        if(log == null)
            synchronized(LogRef.class)
            {
                // The second check under the lock stops concurrent callers from each building a
                // log.
                if(log == null)
                {
                    Log newLog = new Log(bc, false);
                    if(PropertyUtils.getBoolean(bc, "mbs.db.console"))
                    {
                        newLog.setPrintLevel(4);
                    }
                    if(PropertyUtils.getBoolean(bc, "mbs.db.debug"))
                    {
                        newLog.setLogLevel(4);
                    }
                    // Publishing only after configuration keeps other threads from seeing a
                    // half-set log through the volatile field.
                    log = newLog;
                }
            }
        return log;
    }

    static void free()
    {
        if(log != null)
        {
            log.close();
            log = null;
        }

        DBActivator.time = null;
    }
}
