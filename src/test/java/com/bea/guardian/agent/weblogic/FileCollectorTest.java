/*
 * Requests files from the admin server through the file collector and checks the returned jar's
 * entries, and that a request without attachment_type fails with status 500.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileCollectorTest {

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void theRequestedFilesComeInAJar() throws Exception {
        AgentServer.Response response = AgentServer.collect("file", "attachment_type", "config",
                "attachment_type", "server-logs", "attachment_type", "http-logs");
        assertEquals(200, response.status);
        Map<String, byte[]> entries = response.entries();
        // One entry per attachment type: config, server log and access log.
        assertEquals(entries.keySet().toString(), 3, entries.size());
        // The config must match the file AgentServer wrote, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("config/config.xml").toPath()), entries.get("attachments/AdminServer_config.xml"));
        for (String log : new String[] { "AdminServer.log", "AdminServer-access.log" }) {
            String sent = new String(entries.get("attachments/AdminServer_" + log), "UTF-8");
            assertTrue(log, sent.length() > 0);
            // The logs keep growing after they are sent, so the sent copy need only be a non-empty
            // prefix of the file.
            assertTrue(log, new String(Files.readAllBytes(new File("logs/" + log).toPath()), "UTF-8").startsWith(sent));
        }
    }

    @Test
    public void attachmentTypeIsMandatory() throws Exception {
        AgentServer.Response response = AgentServer.collect("file");
        assertEquals(500, response.status);
        assertTrue(response.text(), response.text().contains("attachment_type, username, password and url parameters are mandetory"));
    }
}
