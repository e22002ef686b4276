package com.bea.guardian.agent;

/**
 * A collector the dispatcher can run by its request name.
 */
public interface Collector {

    /**
     * @return whether the admin server forwards the request to the managed servers
     */
    public boolean broadcast();

    /**
     * @return whether invoke returns the data (as a WebLogicCollector) rather than writing it
     * straight to the response (as a FileCollector)
     */
    public boolean returnsData();

    /**
     * A short name for the collector; JmxCollector answers its simple class name.
     */
    public String getInfo();
}
