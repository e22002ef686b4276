/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package jrockit.mapi;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import com.bea.jvm.MemorySystem;

public class MemorySystemImpl implements MemorySystem {
    private final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();

    public long getUsedHeapSize() {
        return memory.getHeapMemoryUsage().getUsed();
    }

    public long getMaxHeapSize() {
        return memory.getHeapMemoryUsage().getMax();
    }
}
