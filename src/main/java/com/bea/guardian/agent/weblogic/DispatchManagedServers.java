/*
 * Background thread that sends one request to each listed server in turn and joins the replies
 * into one string for setResults. Any exception stops the loop at that server and is only logged,
 * leaving the results unset; completion is flagged in finally on every path.
 */
package com.bea.guardian.agent.weblogic;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DispatchManagedServers extends AgentThread {
    private static final Log LOG = LogFactory.getLog(DispatchManagedServers.class);
    private List params;
    private List servers;
    private String resource;


    /**
     * The lists are stored as given, so changes the caller makes before run show up there.
     */
    public DispatchManagedServers(List params, List servers, String resource) {
        this.params = params;
        this.servers = servers;
        this.resource = resource;

    }

    @Override
    public void run() {
        StringBuffer resultsBuffer = new StringBuffer();

        try {
            for (int i = 0; i < servers.size(); i++) {
                Server server = (Server) servers.get(i);

                byte[] managedServerResults = WebLogicHelper
                        .connectToServer(params, server, resource);
                // Replies are decoded with the platform default charset and joined without
                // separators.
                resultsBuffer.append(new String(managedServerResults));
            }

            setResults(resultsBuffer.toString());

        } catch (IOException e) {
            LOG.error("IOException error with thread on server: " + getName(), e);
        } catch (Exception e) {
            LOG.error("Exception error with thread on server: " + getName(), e);
        } finally {
            setCompleted(true);
            stop();
        }

    }

}
