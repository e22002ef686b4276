/*
 * Starts ManagedServer1 as a separate JVM on the test classpath, waits for its port, then checks
 * that admin-server requests include that server's system properties, its log in the file jar and
 * its agent version. The process is destroyed and awaited whatever the outcome.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin server gathers the share of a managed server running in its own JVM. */
public class DomainTest {

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void theAdminServerHoldsTheManagedServersShare() throws Exception {
        // The child's output and errors both go to logs/ManagedServer1.out, and its arguments are
        // the working directory and the server name.
        Process managed = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "standin.Launcher", ".", "ManagedServer1")
                .redirectErrorStream(true).redirectOutput(new File("logs/ManagedServer1.out")).start();
        try {
            waitForPort(AgentServer.managedPort);
            String xml = AgentServer.collect("JlspDataSpec").text();
            assertTrue(xml, xml.contains("<jls:server name=\"AdminServer\" adminServer=\"true\">"));
            // Cutting from the managed server's element on means the property checked below
            // belongs to it, not to the admin server.
            String share = xml.substring(xml.indexOf("<jls:server name=\"ManagedServer1\" adminServer=\"false\">"));
            assertTrue(share, share.contains("<jls:property name=\"sun.java.command\" value=\"standin.Launcher . ManagedServer1\"/>"));

            Map<String, byte[]> files = AgentServer.collect("file", "attachment_type", "server-logs").entries();
            // Attachment names join the server name and the file name with '_'.
            assertTrue(files.keySet().toString(), files.containsKey("attachments/AdminServer_AdminServer.log"));
            assertTrue(files.keySet().toString(), new String(files.get("attachments/ManagedServer1_ManagedServer1.log"), "UTF-8")
                    .contains("INFO: version: " + System.getProperty("project.version")));

            String versions = AgentServer.post("DeployServlet", "username", "weblogic", "password", "welcome1").text();
            assertTrue(versions, versions.contains("ManagedServer1=" + System.getProperty("project.version") + ";"));
        } finally {
            managed.destroy();
            managed.waitFor();
        }
    }

    /**
     * Polls with a connect every 200 ms for up to 60 s, rethrowing the last failure once the time
     * is up.
     */
    private static void waitForPort(int port) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
