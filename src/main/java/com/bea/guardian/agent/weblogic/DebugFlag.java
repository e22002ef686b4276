/*
 * Keeps a per-thread numeric log threshold, starting at INFO, and answers whether a level is on by
 * comparing it against that threshold; each check also writes two info lines through
 * commons-logging.
 */
package com.bea.guardian.agent.weblogic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugFlag {
    public static final int ALL = 0;
    public static final int TRACE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARNING = 4;
    public static final int ERROR = 5;
    public static final int FATAL = 6;
    public static final int NONE = 7;
    private static final Log LOG = LogFactory.getLog(DebugFlag.class);

    /**
     * Each thread sees its own threshold, so set affects only the calling thread.
     */
    private static ThreadLocal threshold = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Integer(INFO);
        }
    };

    /**
     * A null or non-numeric value resets this thread's threshold to INFO; "2", for example, turns
     * DEBUG on as well.
     */
    public static void set(String value) {
        Integer level = new Integer(INFO);
        try {
            level = Integer.valueOf(value);
        } catch (NumberFormatException x) {
            // do nothing
        }

        threshold.set(level);
    }

    private static Integer get() {
        return (Integer) threshold.get();
    }

    private static boolean isLevelOn(int level) {
        LOG.info("ABC1 here with: " + level);
        LOG.info("ABC2: " + get().intValue());
        // A level counts as on when it is at or above the thread's threshold, so with the default
        // 3, INFO, WARNING, ERROR and FATAL are on while TRACE and DEBUG are off.
        return (level >= get().intValue());
    }

    public static boolean isAllOn() {
        return isLevelOn(ALL);
    }

    public static boolean isTraceOn() {
        return isLevelOn(TRACE);
    }

    public static boolean isDebugOn() {
        LOG.info("ABC3: in isDEBUGon");
        return isLevelOn(DEBUG);
    }

    public static boolean isInfoOn() {
        return isLevelOn(INFO);
    }

    public static boolean isWarnOn() {
        return isLevelOn(WARNING);
    }

    public static boolean isErrorOn() {
        return isLevelOn(ERROR);
    }

    public static boolean isFatalOn() {
        return isLevelOn(FATAL);
    }

    /**
     * With NONE as 7, this is true for every threshold up to 7, the default included, while
     * isAllOn is true only when the threshold is 0.
     */
    public static boolean isNothingOn() {
        return isLevelOn(NONE);
    }
}
