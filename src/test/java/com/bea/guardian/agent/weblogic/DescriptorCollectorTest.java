/*
 * Runs the descriptor collectors against the shared server: over HTTP for the module and web
 * descriptor requests, and directly through DescriptorFactory to see that a domain reporting an
 * 8.1 configuration version gets a different collector.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.guardian.agent.weblogic.descriptorcollectors.DescriptorFactory;
import com.bea.guardian.agent.weblogic.descriptorcollectors.IDescriptorCollector;

import standin.Home;
import standin.StandInMBean;
import weblogic.management.Admin;

public class DescriptorCollectorTest {

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void eachModuleOfTheRequestedTypesAnswersItsDescriptor() throws Exception {
        // The request name comes first, then one DescriptorDataSpec pair per module type, so both
        // WebModule and EJBModule are collected.
        String xml = AgentServer.collect("DescriptorDataSpec", "DescriptorDataSpec", "WebModule",
                "DescriptorDataSpec", "EJBModule").text();
        String declaration = "xmlDeclaration=\"&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;\"";
        // The demo web module keeps its DOCTYPE only in the escaped docType attribute; the element
        // body starts with the root element.
        assertTrue(xml, xml.contains("<dd:descriptor type=\"WebModule\" name=\"demoapp\" " + declaration
                + " docType=\"&lt;!DOCTYPE web-app&gt;\">\n<web-app>\n  <display-name>demoapp</display-name>\n</web-app>\n</dd:descriptor>"));
        assertTrue(xml, xml.contains("<dd:descriptor type=\"WebModule\" name=\"bea-guardian-agent\" " + declaration
                + " docType=\"\">\n<web-app xmlns="));
        assertTrue(xml, xml.contains("<dd:descriptor type=\"EJBModule\" name=\"demoapp\" " + declaration
                + " docType=\"\">\n<ejb-jar xmlns="));
        // Splitting on the element start gives one more piece than there are elements, so 3 means
        // exactly these three descriptors.
        assertEquals(xml, 3, xml.split("<dd:descriptor ").length - 1);
    }

    @Test
    public void anUnknownTypeIsLoggedAndAnswersNothing() throws Exception {
        // The log length before the request marks where this request's lines begin.
        int logged = AgentServer.serverLog().length();
        String xml = AgentServer.collect("DescriptorDataSpec", "DescriptorDataSpec", "NoSuchType").text();
        // No descriptors sit between the start and end times.
        assertTrue(xml, xml.matches(".*<dd:time-started time=\"\\d+\"/><dd:time-ended time=\"\\d+\"/></collectorData>.*"));
        assertTrue(AgentServer.serverLog().substring(logged).contains("unable to load collector NoSuchType"));
    }

    @Test
    public void an81DomainIsServedByThe81Collectors() throws Exception {
        IDescriptorCollector current = DescriptorFactory.getInstance("WebModule");
        Map attributes = new LinkedHashMap();
        attributes.put("ConfigurationVersion", "8.1.6.0");
        MBeanServer old = MBeanServerFactory.newMBeanServer();
        old.registerMBean(new StandInMBean(attributes), new ObjectName("com.bea:Name=old,Type=Domain"));
        DescriptorFactory.setMBeanHome(new Home(old, "AdminServer", false));
        try {
            IDescriptorCollector collector = DescriptorFactory.getInstance("WebModule");
            assertNotSame(current, collector);
            // The returned collector is then pointed at the running server's home to check that it
            // still reads the demo module.
            collector.setMBeanHome(Admin.getInstance().getMBeanHome());
            collector.connect();
            assertTrue(collector.getDescriptorContents().contains("<dd:descriptor type=\"WebModule\" name=\"demoapp\""));
            collector.disconnect();
        } finally {
            // Runs whatever the outcome, handing the factory null in place of the separate home.
            DescriptorFactory.setMBeanHome(null);
        }
    }

    @Test
    public void webDescriptorsAnswerEachWebApplicationsWebXml() throws Exception {
        String xml = AgentServer.collect("WebDescriptorDataSpec").text();
        // Unlike the module descriptors, the web descriptor element holds web.xml as it is,
        // declaration and DOCTYPE included.
        assertTrue(xml, xml.contains("<wd:web-descriptor name=\"demoapp\"><?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE web-app>\n<web-app>"));
        assertTrue(xml, xml.contains("<wd:web-descriptor name=\"bea-guardian-agent\"><?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns="));
        assertTrue(xml, xml.contains("<servlet-class>com.bea.guardian.agent.weblogic.DispatchServlet</servlet-class>"));
    }
}
