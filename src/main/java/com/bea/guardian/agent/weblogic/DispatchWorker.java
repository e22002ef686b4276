/*
 * Fetches the results of one managed server as a Runnable. The constructor stores the request
 * name-value pairs, the target server and the resource; run() hands them to
 * WebLogicHelper.connectToServer and keeps the returned bytes; getResults() exposes them once
 * run() has finished.
 */
package com.bea.guardian.agent.weblogic;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DispatchWorker implements Runnable {
    private static final Log LOG = LogFactory.getLog(DispatchWorker.class);

    private byte[] results;
    private List params;
    private Server server;
    private String resource;

    public DispatchWorker(List params, Server server,
                          String resource) {
        this.params = params;
        this.server = server;
        this.resource = resource;
    }

    public void run() {

            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("retrieving results from managed server: " +
                              server.getServerName());
                }
                results =
                        WebLogicHelper.connectToServer(params, server, resource);
            } catch (IOException e) {
                // Only logged, so results stays null and getResults() returns null for a failed
                // server, just as it does before run() has finished.
                LOG.error(e);
            }
    }

    public byte[] getResults() {
        return results;
    }

}
