/*
 * Checks the PKICertificateDataSpec output of the shared agent server: for each server, the
 * keystores it reports with their category, type and certificate entries. Two tests change state
 * the whole process sees, the default keystore type and a keystore file on disk. Both put it back
 * in a finally block because the later tests read the same files through the same server.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.Security;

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
            // Both servers report the same identity store with one entry. The match stops at
            // notAfter because the date is not a fixed string.
            assertTrue(xml, xml.contains("<cer:keystore name=\"keystores/identity.p12\" server=\"" + server + "\" category=\"CustomIdentity\" "
                    + "numberOfEntries=\"1\" type=\"PKCS12\"><cer:certificate alias=\"demoidentity\" chainLength=\"1\" "
                    + "isTrustedCertEntry=\"false\" notAfter=\""));
        }
        // Everything before ManagedServer1's server element is taken as AdminServer's part, so
        // AdminServer must be written first.
        String admin = xml.substring(0, xml.indexOf("<cer:server name=\"ManagedServer1\""));
        assertTrue(xml, admin.contains("<cer:server name=\"AdminServer\" keystores=\"CustomIdentityAndCustomTrust\">"));
        assertTrue(xml, admin.contains("<cer:keystore name=\"keystores/trust.p12\" server=\"AdminServer\" "
                + "category=\"CustomTrust\" numberOfEntries=\"2\" type=\"PKCS12\">"));
        // daysLeft must be 729 or 730 for the trusted democa entry.
        assertTrue(xml, admin.matches(".*<cer:certificate alias=\"democa\" chainLength=\"1\" isTrustedCertEntry=\"true\" "
                + "notAfter=\"[^\"]+\" daysLeft=\"7(29|30)\"/>.*"));
        // split gives one piece more than there are matches. One identity and two trust
        // certificates make 3 tags, so the array has 4 pieces.
        assertEquals(xml, 3, admin.split("<cer:certificate ").length - 1);

        // ManagedServer1 trusts the JVM's own cacerts
        String cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts").getPath();
        // The rest of the output, from ManagedServer1's element on.
        String managed = xml.substring(admin.length());
        assertTrue(xml, managed.startsWith("<cer:server name=\"ManagedServer1\" keystores=\"CustomIdentityAndJavaStandardTrust\">"));
        assertTrue(xml, managed.contains("<cer:keystore name=\"" + cacerts + "\" server=\"ManagedServer1\" "
                + "category=\"JavaStandardTrust\""));
        // The JVM's cacerts differs between installations, so the test only requires more than one
        // certificate.
        assertTrue(xml, managed.split("<cer:certificate ").length - 1 > 1);
    }

    @Test
    public void aKeystoreOpensWithItsConfiguredTypeNotTheDefault() throws Exception {
        String defaultType = Security.getProperty("keystore.type");
        // jceks becomes the JVM-wide default keystore type. Both identity stores (the count of 2)
        // and the trust store must still be reported as PKCS12.
        Security.setProperty("keystore.type", "jceks");
        try {
            String xml = AgentServer.collect("PKICertificateDataSpec").text();
            assertEquals(xml, 2, xml.split("category=\"CustomIdentity\" numberOfEntries=\"1\" type=\"PKCS12\"").length - 1);
            assertTrue(xml, xml.contains("category=\"CustomTrust\" numberOfEntries=\"2\" type=\"PKCS12\""));
        } finally {
            Security.setProperty("keystore.type", defaultType);
        }
    }

    @Test
    public void aMissingKeystoreIsLeftOut() throws Exception {
        File trust = new File("keystores/trust.p12");
        File moved = new File("keystores/trust.p12.moved");
        // Renaming hides the trust store. Afterwards no CustomTrust entry may appear, while both
        // identity stores still do.
        assertTrue(trust.renameTo(moved));
        try {
            String xml = AgentServer.collect("PKICertificateDataSpec").text();
            assertFalse(xml, xml.contains("category=\"CustomTrust\""));
            assertEquals(xml, 2, xml.split("category=\"CustomIdentity\"").length - 1);
        } finally {
            // The rename back is asserted, so a file that could not be restored fails here rather
            // than in later tests.
            assertTrue(moved.renameTo(trust));
        }
    }
}
