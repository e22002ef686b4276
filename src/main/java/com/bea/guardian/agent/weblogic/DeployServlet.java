/*
 * Reports which version of the agent runs on each server of the domain. doPost checks the caller's
 * credentials: a non-admin user gets only this server's version. An admin user gets
 * "name=version;" for every server, with the admin server answering from its own version, a
 * running managed server that has the application asking that server over HTTP, and every other
 * server reported as 0. The version comes from the "Agent-Version" init parameter read in init and
 * kept in a static field.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.MBeanHome;

public class DeployServlet extends GuardianServlet {
    private static final long serialVersionUID = -2745568880760885884L;
    private static final Log LOG = LogFactory.getLog(DeployServlet.class);

    private static final String RESOURCE_NAME = "DeployServlet";

    private static final String APP_NAME = "bea-guardian-agent";
    private static final String SEMICOLON = ";";
    private static final String ZERO = "0";

    /**
     * Static, so the last servlet instance to run init sets the value every instance reports; it
     * stays "0" until then and becomes null when the init parameter is missing.
     */
    private static String version = "0";

    public static final String getAgentVersion() {
        return version;
    }

    /**
     * For an admin user the reply looks like "admin=V;ms1=0;ms2=V;", one name=value; pair per
     * server in getAllServers order.
     */
    public void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {
        final String username = request.getParameter("username");
        final String password = request.getParameter("password");
        response.setContentType("text/txt");
        final PrintWriter out = response.getWriter();        
        try {
            boolean isAdmin = WebLogicHelper.isAdmin(username, password);

            if (isAdmin) {
                JmxHelper helper = new JmxHelper();
                MBeanHome home = helper.getHome();
                List servers = WebLogicHelper.getAllServers(username,
                        password);
                // Keys are the names of servers on which the application named by APP_NAME runs;
                // only the key set is used below.
                Map runningList = WebLogicHelper.runningApplication(username,
                        password, APP_NAME, home);

                // Iterate through and see if bea-guardian-agent is deployed and
                // return version
                for (Iterator it = servers.iterator(); it.hasNext();) {

                    final Server server = (Server) it.next();

                    final String serverName = server.getServerName();
                    boolean hasAgentDeployed = runningList
                            .containsKey(serverName);

                    out.write(serverName);
                    out.write("=");

                    if (server.isAdmin()) {
                        out.write(version);
                        out.write(SEMICOLON);

                    } else {
                        // Is agent running on the managed server?
                        if (hasAgentDeployed && !server.isAdmin()
                                && server.isRunning()) {
                            // HttpException, a failure to reach the managed server, is reported as
                            // 0; any other IOException ends the whole reply.
                            try {
                                out.write(processManagedServer(server));
                                out.write(SEMICOLON);
                            } catch (HttpException ex) {
                                /* Could not connect to managed server */
                                out.write(ZERO);
                                out.write(SEMICOLON);
                            }
                            // Agent is not deployed on the managed server, or it is not running: return 0
                        } else {
                            out.write(ZERO);
                            out.write(SEMICOLON);
                        } 
                    }
                }

            } else {
                // No trailing semicolon here, unlike the per-server pairs of the admin reply.
                out.write(version);
            }
        } catch (CollectorException e) {
            if (DebugFlag.isErrorOn()) {
                LOG.error(e);
            }

            // Only CollectorException is wrapped; whatever was already written stays in the
            // writer.
            throw new ServletException(e);
        }

    }

    public void init() throws ServletException {
        super.init();
        version = getServletConfig().getInitParameter("Agent-Version");
        if (DebugFlag.isInfoOn())
            LOG.info("version: " + version);
    }

    /**
     * @param server the managed server to query
     * @return Agent version number running on server
     */
    private String processManagedServer(final Server server) throws IOException {
        // Sends the server's own stored credentials, not the caller's, and the reply bytes are
        // decoded with the platform default charset into the version string.
        final List params = new ArrayList();

        // Create a list of name value pairs to send with the request
        final NameValuePair useridNVP = new NameValuePair("username", server
                .getUsername());
        final NameValuePair passwordNVP = new NameValuePair("password", server
                .getPassword());
        // Always "false" here, since doPost calls this only for non-admin servers.
        final NameValuePair isAdminNVP = new NameValuePair("isAdmin", String
                .valueOf(server.isAdmin()));

        params.add(useridNVP);
        params.add(passwordNVP);
        params.add(isAdminNVP);

        final byte[] bytes = WebLogicHelper.connectToServer(params, server,
                RESOURCE_NAME);

        return new String(bytes);

    }

}
