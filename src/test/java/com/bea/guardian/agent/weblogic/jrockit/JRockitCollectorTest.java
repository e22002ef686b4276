/*
 * Checks the collections that read JVM subsystems through getter methods. These are the thread
 * dump spec, the spec that names getters as CLASS.METHOD, and the jra request whose recording the
 * JVM refuses. Output is grouped by server, then by subsystem class, with each method's result
 * inside its own method element and a newline after each element.
 */
package com.bea.guardian.agent.weblogic.jrockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jrockit.mapi.JraRecording;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.guardian.agent.weblogic.AgentServer;

public class JRockitCollectorTest {
    /**
     * Subsystem class names as they appear both in the output and in the getter names passed to
     * the collection.
     */
    private static final String MEMORY = "jrockit.mapi.MemorySystemImpl";
    private static final String THREADS = "jrockit.mapi.ThreadSystemImpl";

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void theThreadDumpHoldsEveryLiveThread() throws Exception {
        String xml = AgentServer.collect("JRockitThreadDataSpec").text();
        // The dump text begins with &quot; because each thread header starts with a quoted thread
        // name.
        assertTrue(xml, xml.contains("<jrt:server name=\"AdminServer\" adminServer=\"true\">\n"
                + "<jrt:subsystem name=\"" + THREADS + "\">\n<jrt:method name=\"getThreadStackDump\">&quot;"));
        // The dump holds the frame of getThreadStackDump itself, since the thread taking the dump
        // is one of the live threads.
        assertTrue(xml, xml.contains(THREADS + ".getThreadStackDump(ThreadSystemImpl.java:"));
        // Thread headers take the form "NAME" id=ID STATE, and the main thread has id 1.
        assertTrue(xml, xml.contains("&quot;main&quot; id=1 "));
    }

    @Test
    public void theNamedGettersAnswerTheirValues() throws Exception {
        // Each JRockitDataSpec value names one getter as CLASS.METHOD.
        String xml = AgentServer.collect("JRockitDataSpec", "JRockitDataSpec", MEMORY + ".getUsedHeapSize",
                "JRockitDataSpec", THREADS + ".getTotalThreadCount").text();
        assertTrue(xml, xml.matches("(?s).*<jro:server name=\"AdminServer\" adminServer=\"true\">\n"
                + ".*<jro:subsystem name=\"" + MEMORY + "\">\n<jro:method name=\"getUsedHeapSize\">\\d+</jro:method>\n</jro:subsystem>.*"));
        assertTrue(xml, xml.matches("(?s).*<jro:subsystem name=\"" + THREADS + "\">\n<jro:method name=\"getTotalThreadCount\">\\d+</jro:method>\n</jro:subsystem>.*"));
        // The thread dump appears only when it is asked for.
        assertFalse(xml, xml.contains("getThreadStackDump"));

        String none = AgentServer.collect("JRockitDataSpec").text();
        // With no getter named, the collector element holds only the two time markers.
        assertTrue(none, none.matches(".*<jro:time-started time=\"\\d+\"/><jro:time-ended time=\"\\d+\"/></collectorData>.*"));
    }

    @Test
    public void aMissingGetterIsLeftOut() throws Exception {
        String xml = AgentServer.collect("JRockitDataSpec", "JRockitDataSpec", MEMORY + ".getNoSuchFigure",
                "JRockitDataSpec", MEMORY + ".getMaxHeapSize").text();
        // The value must equal Runtime.getRuntime().maxMemory(), and the unknown getter leaves
        // neither an element nor a message in the output.
        assertTrue(xml, xml.contains("<jro:subsystem name=\"" + MEMORY + "\">\n<jro:method name=\"getMaxHeapSize\">"
                + Runtime.getRuntime().maxMemory() + "</jro:method>\n</jro:subsystem>"));
        assertFalse(xml, xml.contains("getNoSuchFigure"));
    }

    @Test
    public void jraAnswersTheJvmsLicenceRefusal() throws Exception {
        AgentServer.Response response = AgentServer.collect("jra", "recordingtime", "2");
        // The request answers status 200 even though no recording is made.
        assertEquals(200, response.status);
        Map<String, byte[]> entries = response.entries();
        // The refusal text, followed by a newline, goes into the errAdminServer entry, and no
        // jraAdminServer entry is written.
        assertEquals(JraRecording.REFUSAL + "\n", new String(entries.get("errAdminServer"), "UTF-8"));
        assertFalse(entries.keySet().toString(), entries.containsKey("jraAdminServer"));
    }
}
