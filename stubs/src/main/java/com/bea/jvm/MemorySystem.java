/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package com.bea.jvm;

public interface MemorySystem {
}
