/*
 * Runs the JmxDataSpec collection against the shared agent server and checks the XML it returns.
 * The checks cover the full tree with each MBean nested under its parent and the realm written
 * last, narrowing by type and attribute list, and masking of clear-text passwords.
 * Jmx81ServerRuntimeCollector is also checked directly over a private MBeanServer. Almost every
 * check is a substring or regex match on the raw text, so whitespace, quoting and attribute order
 * are part of what is tested.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInMBean;
import standin.View;
import weblogic.management.WebLogicMBean;

public class JmxCollectorTest {

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    /** The element that opens at the first match of start, up to its end tag. */
    private static String element(String xml, String start, String name) {
        int from = xml.indexOf(start);
        assertTrue(start + " in " + xml, from >= 0);
        // The end index adds name.length() + 3 for the two characters of "</" and the closing ">";
        // for Domain that lands just past the nine characters of "</Domain>". Only the first end
        // tag after the start counts, so a nested element of the same name would cut the result
        // short.
        return xml.substring(from, xml.indexOf("</" + name + ">", from) + name.length() + 3);
    }

    @Test
    public void theFullTreeNestsEveryMBeanUnderItsParentAndEndsWithTheRealm() throws Exception {
        String xml = AgentServer.collect("JmxDataSpec").text();
        // The namespace declaration must be followed at once by time-started, so the start marker
        // is the first thing written inside the collector's element.
        assertTrue(xml, xml.contains("xmlns:jmx=\"http://support.bea.com/ns/guardian/10/jmxCollector\"><jmx:time-started"));
        String domain = element(xml, "<Domain ObjectName=\"com.bea:Name=demo,Type=Domain\"", "Domain");
        assertTrue(domain.contains("<Server ObjectName=\"com.bea:Name=AdminServer,Type=Server\""));
        assertTrue(domain.contains("<Cluster ObjectName=\"com.bea:Name=Cluster1,Type=Cluster\""));
        String runtime = element(xml, "<ServerRuntime ObjectName=\"com.bea:Name=AdminServer,Type=ServerRuntime\"", "ServerRuntime");
        assertTrue(runtime, runtime.contains("State=\"RUNNING\""));
        assertTrue(runtime, runtime.contains("HealthState=\"0\""));
        // SystemPropertiesRuntime must sit inside ServerRuntime, with a Parent naming that runtime
        // and all properties in one bracketed attribute value.
        assertTrue(runtime, runtime.contains("<SystemPropertiesRuntime ObjectName=\"com.bea:Name=AdminServer,Type=SystemPropertiesRuntime\" "
                + "Parent=\"com.bea:Name=AdminServer,Type=ServerRuntime\" AllSystemProperties=\"["));
        // Inside that value each property appears as key='value', with the apostrophes escaped as
        // &apos;.
        assertTrue(runtime, runtime.contains("java.version=&apos;" + System.getProperty("java.version") + "&apos;"));

        // lastIndexOf picks the last default Realm. The slice stops before its closing tag, which
        // the final regex checks.
        String realm = xml.substring(xml.lastIndexOf("<Realm DefaultRealm=\"true\""), xml.lastIndexOf("</Realm>"));
        assertTrue(realm, realm.contains("<Adjudicator ProviderClassName=\"demo.security.DefaultAdjudicatorProvider\" Version=\"1.0\" "
                + "ObjectName=\"com.bea:Name=DefaultAdjudicator,Type=DefaultAdjudicator\" />"));
        for (String kind : new String[] { "Auditor", "Authorizer", "CredentialMapper", "RoleMapper" }) {
            assertTrue(kind, realm.contains("<" + kind + " ProviderClassName=\""));
        }
        // The & of the LDAP filter must come out escaped as &amp;.
        assertTrue(realm, realm.contains("<AuthenticationProvider AllGroupsFilter=\"(&amp;(cn=*)(objectclass=groupofuniquenames))\""));
        assertTrue(realm, realm.contains(" UserBaseDN=\"ou=people, dc=example, dc=com\""));
        assertTrue(realm, realm.contains("<AuthenticationProvider ActiveTypes=\"AuthenticatedUser,X.509\" Base64DecodingRequired=\"true\""));
        // (?s) lets . cross line breaks. The whole text must end with the realm, the time-ended
        // marker and the two closing tags, so the realm is the last element written.
        assertTrue(xml, xml.matches("(?s).*</Realm><jmx:time-ended time=\"\\d+\"/></collectorData></data-collection-result>"));
    }

    @Test
    public void theDataSpecSelectsTypesAndAttributes() throws Exception {
        // Each JmxDataSpec value after the first argument selects one type. The bracket list
        // limits ServerRuntime to Name and State, which are written after ObjectName in that
        // order.
        String xml = AgentServer.collect("JmxDataSpec", "JmxDataSpec", "ServerRuntime[Name,State]",
                "JmxDataSpec", "JDBCDataSourceRuntime").text();
        assertFalse(xml, xml.contains("<Domain "));
        // The > right after State shows that no other attribute was written, and a
        // JDBCDataSourceRuntime must follow as ServerRuntime's first child.
        assertTrue(xml, xml.contains("<ServerRuntime ObjectName=\"com.bea:Name=AdminServer,Type=ServerRuntime\" Name=\"AdminServer\" State=\"RUNNING\" >"
                + "<JDBCDataSourceRuntime ObjectName=\"com.bea:Name=DemoDataSource"));
        assertTrue(xml, xml.contains("Parent=\"com.bea:Name=AdminServer,Type=ServerRuntime\""));
        // The realm is still written although it was not selected, and it holds nothing.
        assertTrue(xml, xml.contains("FullyDelegateAuthorization=\"false\" ></Realm>"));

        String none = AgentServer.collect("JmxDataSpec", "JmxDataSpec", "NoSuchType").text();
        // A type that matches nothing still gives the two time markers around an empty Realm
        // element.
        assertTrue(none, none.matches("(?s).*<jmx:time-started time=\"\\d+\"/><Realm [^>]*></Realm><jmx:time-ended.*"));
    }

    @Test
    public void clearTextPasswordsAreMasked() throws Exception {
        String xml = AgentServer.collect("JmxDataSpec", "JmxDataSpec", "ServerStart").text();
        assertTrue(xml, xml.contains("<ServerStart ObjectName=\"com.bea:Name=AdminServer,Type=ServerStart\""));
        // Password comes out as eight asterisks while Username keeps its value; the next line
        // checks that the clear-text password appears nowhere.
        assertTrue(xml, xml.contains(" Password=\"********\" Username=\"weblogic\" "));
        assertFalse(xml, xml.contains("welcome1"));
    }

    @Test
    public void the81CollectorSkipsOnlyTheThreadStackDump() throws Exception {
        // LinkedHashMap keeps the order Name, ThreadStackDump, State. The expected output has Name
        // then State with nothing between, which shows that only the dump was dropped and the
        // order held.
        Map attributes = new LinkedHashMap();
        attributes.put("Name", "AdminServer");
        attributes.put("ThreadStackDump", "main\n  at Thread.run");
        attributes.put("State", "RUNNING");
        // A fresh MBeanServer, separate from the platform one, holds only this MBean.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("com.bea:Name=AdminServer,Type=ServerRuntime");
        server.registerMBean(new StandInMBean(attributes), name);

        // The collector is called directly on a WebLogicMBean view of the MBean, without going
        // through the agent server.
        String xml = new Jmx81ServerRuntimeCollector().getXMLAttributes((WebLogicMBean) View.of(server, name, null));
        assertTrue(xml, xml.contains("<ServerRuntime Name=\"AdminServer\" State=\"RUNNING\" ></ServerRuntime>"));
    }
}
