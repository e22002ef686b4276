/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package com.bea.jvm;

import jrockit.mapi.JVMImpl;

public class JVMFactory {
    private static final JVM JVM = new JVMImpl();

    public static JVM getJVM() {
        return JVM;
    }
}
