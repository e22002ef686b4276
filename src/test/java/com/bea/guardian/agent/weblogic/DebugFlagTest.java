/*
 * Checks DebugFlag after each set call: with 3, trace and debug are off while info and error are
 * on; with 1, trace and debug are on but all is not; text that is no number still leaves warnings
 * on.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DebugFlagTest {

    @Test
    public void aLevelIsOnAtOrAboveTheThreshold() {
        DebugFlag.set("3");
        assertFalse(DebugFlag.isTraceOn());
        assertFalse(DebugFlag.isDebugOn());
        assertTrue(DebugFlag.isInfoOn());
        assertTrue(DebugFlag.isErrorOn());

        DebugFlag.set("1");
        assertTrue(DebugFlag.isTraceOn());
        assertTrue(DebugFlag.isDebugOn());
        assertFalse(DebugFlag.isAllOn());

        DebugFlag.set("not a level");
        assertFalse(DebugFlag.isDebugOn());
        assertTrue(DebugFlag.isWarnOn());
    }
}
