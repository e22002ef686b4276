/*
 * Serves the JVM's system properties as an MBean. Before returning them it writes the current
 * total, free and maximum heap figures into three guardian.runtime.memory properties, so those
 * travel with the rest. The parent ObjectName given at construction is reported unchanged.
 */
package oracle.sysman.guardian.collectors;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * Implementation of the SystemPropertiesRuntimeMBean
 */
public class SystemPropertiesRuntime
        implements SystemPropertiesRuntimeMBean {

    private static final String GUARDIAN_RUNTIME_MEMORY_MAX = "guardian.runtime.memory.max";

    private static final String GUARDIAN_RUNTIME_MEMORY_FREE = "guardian.runtime.memory.free";

    private static final String GUARDIAN_RUNTIME_MEMORY_TOTAL = "guardian.runtime.memory.total";

    private ObjectName parent;

    public SystemPropertiesRuntime(final ObjectName parent) {
        this.parent = parent;
    }

    public Properties allSystemProperties() {
        return getPropertiesObject();
    }

    @SuppressWarnings("all")
    protected Properties getPropertiesObject() {
        Runtime r = Runtime.getRuntime();
        // Setting System properties changes them for the whole JVM; the values are byte counts, so
        // a 512 MB heap limit appears as 536870912.
        System.setProperty(GUARDIAN_RUNTIME_MEMORY_TOTAL, String.valueOf(r.totalMemory()));
        System.setProperty(GUARDIAN_RUNTIME_MEMORY_FREE, String.valueOf(r.freeMemory()));
        System.setProperty(GUARDIAN_RUNTIME_MEMORY_MAX, String.valueOf(r.maxMemory()));
        // This is the JVM's live Properties object, not a copy, so changes made by a caller affect
        // the JVM.
        return System.getProperties();
    }

    /**
     * Gives the same result as allSystemProperties; under standard MBean rules this one is the
     * AllSystemProperties attribute, and allSystemProperties is an operation.
     */
    public Properties getAllSystemProperties() {
        return getPropertiesObject();
    }

    public ObjectName getParent() {
        return parent;
    }

}
