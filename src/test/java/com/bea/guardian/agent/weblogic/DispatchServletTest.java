/*
 * Exercises the dispatch servlet through the shared admin server over HTTP: a system-property
 * collection, the credential check, an unknown collector name, the per-server agent versions from
 * DeployServlet, and debug tracing of collector calls.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin server's first jobs, over HTTP. */
public class DispatchServletTest {

    /**
     * Raised to FINEST in the debug test so that only the DEBUG request parameter decides whether
     * calls are traced.
     */
    private static final Logger INTERCEPTOR_LOG = Logger.getLogger(LoggingInterceptor.class.getName());

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void jlspAnswersTheSortedSystemPropertiesOfTheAdminServer() throws Exception {
        AgentServer.Response response = AgentServer.collect("JlspDataSpec");
        assertEquals(200, response.status);
        String xml = response.text();
        assertTrue(xml, xml.startsWith("<data-collection-result durationMillis=\""));
        // The admin server runs in this JVM, so its project.version and maximum memory match the
        // test's own.
        assertTrue(xml, xml.contains("agent-version=\"" + System.getProperty("project.version") + "\">"));
        assertTrue(xml, xml.contains("<jls:server name=\"AdminServer\" adminServer=\"true\">"));
        assertTrue(xml, xml.contains("<jls:property name=\"guardian.runtime.memory.max\" value=\"" + Runtime.getRuntime().maxMemory() + "\"/>"));
        // Names are taken in the order they appear and must equal their sorted copy.
        List names = new ArrayList();
        Matcher m = Pattern.compile("<jls:property name=\"([^\"]*)\"").matcher(xml);
        while (m.find()) {
            names.add(m.group(1));
        }
        assertTrue(names.contains("java.version"));
        List sorted = new ArrayList(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);
        // (?s) lets . cross newlines, and the pattern pins the end of the body to the closing
        // tags.
        assertTrue(xml, xml.matches("(?s).*</jls:server><jls:time-ended time=\"\\d+\"/></collectorData></data-collection-result>"));
    }

    @Test
    public void credentialsAreRequired() throws Exception {
        // The password is left out, which the servlet answers with status 500.
        AgentServer.Response response = AgentServer.post("", "username", "weblogic", "bea-collector-request", "JlspDataSpec");
        assertEquals(500, response.status);
        assertTrue(response.text(), response.text().contains("Username and password are required."));
    }

    @Test
    public void anUnknownCollectorAnswersTheEmptyResult() throws Exception {
        String xml = AgentServer.collect("NoSuchDataSpec").text();
        // The whole body must match, so the result element holds nothing.
        assertTrue(xml, xml.matches("<data-collection-result durationMillis=\"\\d+\" agent-version=\"[^\"]+\"></data-collection-result>"));
    }

    @Test
    public void deployServletListsTheAgentOfEachServer() throws Exception {
        String answer = AgentServer.post("DeployServlet", "username", "weblogic", "password", "welcome1").text();
        assertTrue(answer, answer.contains("AdminServer=" + System.getProperty("project.version") + ";"));
        assertTrue(answer, answer.contains("ManagedServer1=0;"));
        // split drops the trailing empty piece after the last ';', so 2 means exactly two servers
        // are listed.
        assertEquals(answer, 2, answer.split(";").length);
    }

    @Test
    public void debugTracesTheCollectorCallsOnlyWhenAsked() throws Exception {
        // The previous level is saved so the finally block can restore it.
        Level level = INTERCEPTOR_LOG.getLevel();
        INTERCEPTOR_LOG.setLevel(Level.FINEST);
        try {
            // Both calls' log lines are read from this mark; the first check runs before the DEBUG
            // request is sent.
            int before = AgentServer.serverLog().length();
            AgentServer.collect("JlspDataSpec");
            assertFalse(AgentServer.serverLog().substring(before).contains("Before: invocation="));

            AgentServer.collect("JlspDataSpec", "DEBUG", "Y");
            String log = AgentServer.serverLog().substring(before);
            assertTrue(log, log.contains("Before: invocation=[ReflectiveMethodInvocation: public java.io.InputStream "
                    + "com.bea.guardian.agent.weblogic.JlspCollector.invoke(java.lang.Object)"));
            assertTrue(log, log.contains("Invocation returned [Thread-"));
        } finally {
            INTERCEPTOR_LOG.setLevel(level);
        }
    }
}
