/*
 * Reads the three descriptor attributes of AdminServer's JEEDeploymentDescriptors MBean from the
 * platform MBeanServer. Each must be a wrapper element whose descriptors start on a new line. The
 * web set must hold two descriptors, with no XML declaration or DOCTYPE, and must equal what the
 * retrieve operation returns.
 */
package oracle.sysman.guardian.collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.guardian.agent.weblogic.AgentServer;

/** The JEEDeploymentDescriptors MBean that MBeanRegistrationFilter registers, read through the MEJB. */
public class JEEDeploymentDescriptorsRuntimeTest {
    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
    }

    @Test
    public void theDescriptorsComeWithoutDeclarationOrDoctype() throws Exception {
        ObjectName name = new ObjectName("com.bea:Name=AdminServer,Type=JEEDeploymentDescriptors");
        String applications = (String) MBEANS.getAttribute(name, "J2EEApplicationDeploymentDescriptors");
        assertTrue(applications, applications.startsWith("<ApplicationDescriptors><ApplicationDescriptor>\n<application xmlns="));
        String ejbs = (String) MBEANS.getAttribute(name, "EJBModuleDeploymentDescriptors");
        assertTrue(ejbs, ejbs.startsWith("<EJBModuleDescriptors><EJBModuleDescriptor>\n<ejb-jar xmlns="));
        String webs = (String) MBEANS.getAttribute(name, "WebModuleDeploymentDescriptors");
        assertTrue(webs, webs.startsWith("<WEBModuleDescriptors><WEBModuleDescriptor>"));
        assertTrue(webs, webs.contains("<WEBModuleDescriptor>\n<web-app>\n  <display-name>demoapp</display-name>"));
        // Two web module descriptors are expected; split gives one piece more than there are tags.
        assertEquals(webs, 2, webs.split("<WEBModuleDescriptor>").length - 1);
        assertTrue(webs, webs.indexOf("<?xml") < 0 && webs.indexOf("DOCTYPE") < 0);
        // The retrieve operation must return the same string as the attribute.
        assertEquals(webs, MBEANS.invoke(name, "retrieveWebModuleDeploymentDescriptors", null, null));
    }
}
