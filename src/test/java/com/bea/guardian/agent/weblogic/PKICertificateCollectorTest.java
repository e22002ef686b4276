package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class PKICertificateCollectorTest {

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void everyServerAnswersItsKeystoresAndCertificates() throws Exception {
        String xml = AgentServer.collect("PKICertificateDataSpec").text();
        for (String server : new String[] { "AdminServer", "ManagedServer1" }) {
            assertTrue(xml, xml.contains("<cer:server name=\"" + server + "\" keystores=\"CustomIdentityAndCustomTrust\">"
                    + "<cer:keystore name=\"keystores/identity.p12\" server=\"" + server + "\" category=\"CustomIdentity\" "
                    + "numberOfEntries=\"1\" type=\"pkcs12\"><cer:certificate alias=\"demoidentity\" chainLength=\"1\" "
                    + "isTrustedCertEntry=\"false\" notAfter=\""));
            assertTrue(xml, xml.contains("<cer:keystore name=\"keystores/trust.p12\" server=\"" + server + "\" "
                    + "category=\"CustomTrust\" numberOfEntries=\"2\" type=\"pkcs12\">"));
        }
        assertTrue(xml, xml.matches(".*<cer:certificate alias=\"democa\" chainLength=\"1\" isTrustedCertEntry=\"true\" "
                + "notAfter=\"[^\"]+\" daysLeft=\"7(29|30)\"/>.*"));
        assertEquals(xml, 6, xml.split("<cer:certificate ").length - 1);
    }

    @Test
    public void aMissingKeystoreIsLeftOut() throws Exception {
        File trust = new File("keystores/trust.p12");
        File moved = new File("keystores/trust.p12.moved");
        assertTrue(trust.renameTo(moved));
        try {
            String xml = AgentServer.collect("PKICertificateDataSpec").text();
            assertFalse(xml, xml.contains("category=\"CustomTrust\""));
            assertEquals(xml, 2, xml.split("category=\"CustomIdentity\"").length - 1);
        } finally {
            assertTrue(moved.renameTo(trust));
        }
    }
}
