/*
 * Reads the JDBC metadata MBeans straight from the platform MBeanServer. These are AdminServer's
 * JDBCMetaData MBean, which reports every data source in one XML string, and the per-data-source
 * JDBCMetaDataRuntime MBeans. The second test unbinds one data source from JNDI and checks that it
 * answers empty values, is left out of the combined XML and is logged. It then rebinds the same
 * object so the shared server is left as it was found.
 */
package oracle.sysman.guardian.collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.guardian.agent.weblogic.AgentServer;

/** The JDBC metadata MBeans that MBeanRegistrationFilter registers. */
public class JDBCMetaDataRuntimeTest {
    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();
    private static ObjectName all;

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
        all = new ObjectName("com.bea:Name=AdminServer,Type=JDBCMetaData");
    }

    @Test
    public void theAllInOneMBeanAnswersEveryDataSourceAndNotifies() throws Exception {
        final List notifications = new ArrayList();
        NotificationListener listener = new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                notifications.add(notification);
            }
        };
        // The listener is added before the reads so that every notification they cause is counted.
        // It is removed in finally so it does not outlive the test.
        MBEANS.addNotificationListener(all, listener, null, null);
        try {
            // Null params and signature call the no-argument jdbcMetaData operation.
            String xml = (String) MBEANS.invoke(all, "jdbcMetaData", null, null);
            assertTrue(xml, xml.startsWith("<DatabaseMetaData>\n\t<DataSource name=\"DemoDataSource1\">\n\t\t<DriverName>H2 JDBC Driver</DriverName>"));
            assertTrue(xml, xml.contains("<DataSource name=\"DemoDataSource2\">"));
            // The JDBCMetaData attribute must return exactly the same string as the operation.
            assertEquals(xml, MBEANS.getAttribute(all, "JDBCMetaData"));
            // Exactly two notifications must have arrived by the end of the operation call and the
            // attribute read.
            assertEquals(2, notifications.size());
        } finally {
            MBEANS.removeNotificationListener(all, listener);
        }
    }

    @Test
    public void anUnboundDataSourceIsLoggedAndLeftOut() throws Exception {
        InitialContext jndi = new InitialContext();
        Object dataSource = jndi.lookup("jdbc/demo2");
        jndi.unbind("jdbc/demo2");
        try {
            // The log length is taken first so that only text written after this point is
            // searched.
            int logged = AgentServer.serverLog().length();
            ObjectName two = new ObjectName("com.bea:Name=DemoDataSource2,Type=JDBCMetaDataRuntime");
            // The unbound data source answers empty strings rather than throwing.
            assertEquals("", MBEANS.getAttribute(two, "DriverName"));
            assertEquals("", MBEANS.getAttribute(two, "DataSource"));
            assertEquals("H2 JDBC Driver", MBEANS.getAttribute(new ObjectName("com.bea:Name=DemoDataSource1,Type=JDBCMetaDataRuntime"), "DriverName"));
            String xml = (String) MBEANS.getAttribute(all, "JDBCMetaData");
            assertTrue(xml, xml.contains("<DataSource name=\"DemoDataSource1\">"));
            assertFalse(xml, xml.contains("DemoDataSource2"));
            assertTrue(AgentServer.serverLog().substring(logged).contains("DataSource not found"));
        } finally {
            jndi.rebind("jdbc/demo2", dataSource);
        }
    }
}
