/*
 * Registers monitoring MBeans in the runtime MBean server once, when the container initializes the
 * filter, and otherwise passes every request straight through. init looks up the MBean server over
 * JNDI and registers a NewJDBCMetaDataRuntime for each JDBCDataSourceRuntime whose data source
 * also has a JDBCSystemResource. It then registers SystemPropertiesRuntime, JDBCMetaDataRuntime
 * and JEEDeploymentDescriptorsRuntime MBeans for each ServerRuntime, keyed by that server's name.
 * Every registration is skipped when its name is already taken, so running init again does not
 * fail on duplicates.
 */
package oracle.sysman.guardian.collectors;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet filter for registering MBeans.
 *
 */
public class MBeanRegistrationFilter
        implements Filter {

    private static final Log LOG = LogFactory.getLog(MBeanRegistrationFilter.class);

    /**
     * JNDI name, in the component environment namespace, from which init takes the MBeanServer.
     */
    private static final String RUNTIME_MBEANSERVER_NAME = "java:comp/env/jmx/runtime";

    public static final String JDBC_SYSTEM_RESOURCE_MBEAN_NAME = "com.bea:Type=JDBCSystemResource,*";

    public void destroy() {
    }

    /**
     * The filter's work is done in init, so each request goes down the chain unchanged.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    public void init(FilterConfig config)
            throws ServletException {
        try {
            // Taken from the overridable getInitialContext, so a subclass decides where the MBean
            // server is looked up.
            InitialContext context = getInitialContext();
            MBeanServer server = (MBeanServer) context.lookup(RUNTIME_MBEANSERVER_NAME);
            // The pattern matches every JDBCDataSourceRuntime in the com.bea domain, whatever its
            // other keys are; the null query applies no attribute filter.
            Set<ObjectName> objectNames = server.queryNames(new ObjectName("com.bea:*,Type=JDBCDataSourceRuntime"), null);
            for (ObjectName objectName : objectNames) {
                String dataSourceName = (String) server.getAttribute(objectName, "Name");
                // The name is pasted into the ObjectName as it is, so a comma or equals sign in it
                // changes the key list or makes the name malformed, which ends init with a
                // ServletException.
                Set<ObjectName> names = server.queryNames(new ObjectName("com.bea:Name=" + dataSourceName + ",Type=JDBCSystemResource"), null);
                // Data sources without a matching JDBCSystemResource get no metadata MBean; when
                // several match, the set's iteration order decides which one is passed on.
                if (names.isEmpty()) {
                    continue;
                }
                // Example: data source MyDS gets com.bea:Name=MyDS,Type=JDBCMetaDataRuntime.
                ObjectName dataSourceObjectName = new ObjectName("com.bea:Name=" + dataSourceName + ",Type=JDBCMetaDataRuntime");
                // Checking first avoids the exception registerMBean throws for a name that is
                // already in use when init runs more than once against the same server.
                if (!server.isRegistered(dataSourceObjectName)) {
                    server.registerMBean(new NewJDBCMetaDataRuntime(names.iterator().next()), dataSourceObjectName);
                }
            }
            // One SystemPropertiesRuntime MBean is registered per ServerRuntime, named after that
            // server and keeping the ServerRuntime name as its parent, one JDBCMetaDataRuntime for
            // all the data sources and one JEEDeploymentDescriptorsRuntime.
            Set<ObjectName> serverRuntimeMBeans = server.queryNames(new ObjectName("com.bea:Type=ServerRuntime,*"), null);
            if (!serverRuntimeMBeans.isEmpty()) {
                for (ObjectName on : serverRuntimeMBeans) {
                    // getKeyProperty returns null when the Name key is missing, and the three
                    // names below would then read Name=null.
                    String name = on.getKeyProperty("Name");
                    ObjectName objectName = new ObjectName("com.bea:Name=" + name + ",Type=SystemPropertiesRuntime");
                    if (!server.isRegistered(objectName)) {
                        // The ServerRuntime name is handed over so the new MBean reports it as its
                        // parent.
                        server.registerMBean(new SystemPropertiesRuntime(on), objectName);
                    }
                    ObjectName metaDataName = new ObjectName("com.bea:Name=" + name + ",Type=JDBCMetaData");
                    if (!server.isRegistered(metaDataName)) {
                        server.registerMBean(new JDBCMetaDataRuntime(), metaDataName);
                    }
                    ObjectName descriptorsName = new ObjectName("com.bea:Name=" + name + ",Type=JEEDeploymentDescriptors");
                    if (!server.isRegistered(descriptorsName)) {
                        server.registerMBean(new JEEDeploymentDescriptorsRuntime(), descriptorsName);
                    }
                }
            }
        }
        catch (Exception e) {
            // MBeans registered before the failure stay registered; the ServletException keeps the
            // container from putting the filter into service.
            throw new ServletException(e);
        }
    }

    /**
     * @return a new InitialContext
     * @throws NamingException if the context cannot be created
     */
    protected InitialContext getInitialContext()
            throws NamingException {
        return new InitialContext();
    }
}
