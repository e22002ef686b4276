/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package com.bea.jvm;

/** The running JVM; each subsystem comes from a getter that returns its interface. */
public interface JVM {
    ThreadSystem getThreadSystem();

    MemorySystem getMemorySystem();

    DiagnosticCommand getDiagnosticCommand();
}
