/*
 * Exposes, as an MBean, the driver and database product details of one JDBC data source, named by
 * its JDBCSystemResource MBean. Each attribute read looks up the MBean server through JNDI and
 * follows the Name, JDBCResource, JDBCDataSourceParams and JNDINames attributes to the first JNDI
 * name. It opens a connection from that DataSource, copies the metadata into a MetaData and closes
 * the connection. Only the InitialContext is kept between calls, so every getter opens a fresh
 * connection. Any failure, including a missing JNDI name, reaches the caller as an empty string.
 */
package oracle.sysman.guardian.collectors;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a NewJDBCMetaDataRuntimeMBean
 *
 */
public class NewJDBCMetaDataRuntime
        implements NewJDBCMetaDataRuntimeMBean {

    private static final Log LOG = LogFactory.getLog(NewJDBCMetaDataRuntime.class);

    public static final String MBEAN_SERVER_LOOKUP_NAME = "java:comp/jmx/runtime";

    /**
     * Created on first use and reused by every later lookup; setInitialContext replaces it.
     */
    private transient InitialContext context = null;

    /**
     * Fixed at construction; its attributes lead to the data source's name and JNDI names.
     */
    private ObjectName jdbcSystemResource;

    public NewJDBCMetaDataRuntime(final ObjectName jdbcSystemResource) {
        this.jdbcSystemResource = jdbcSystemResource;
    }

    /**
     * Sets the InitialContext to use for that instance
     * @param context the context to use
     */
    public void setInitialContext(final InitialContext context) {
        this.context = context;
    }

    /**
     * @return the InitialContext of this instance, created on first use
     * @throws NamingException if the context cannot be created
     */
    protected InitialContext getInitialContext()
            throws NamingException {
        if (this.context == null) {
            this.context = new InitialContext();
        }
        return this.context;
    }

    protected Connection getConnection(final String name)
            throws SQLException, NamingException {
        // The caller owns the returned connection and must close it, as getDatabaseMetaData does.
        DataSource dataSource = (DataSource) getInitialContext().lookup(name);
        return dataSource.getConnection();
    }

    protected MBeanServer getMBeanServer()
            throws NamingException {
        return (MBeanServer) getInitialContext().lookup(MBEAN_SERVER_LOOKUP_NAME);
    }

    protected MetaData getDatabaseMetaData()
            throws CollectionException {
        MetaData data = null;
        Connection connection = null;
        try {
            final MBeanServer server = getMBeanServer();

            // Four attribute reads walk the configuration beans: the resource name, its
            // JDBCResource bean, that bean's JDBCDataSourceParams, and the JNDI names array.
            final String name = (String) server.getAttribute(this.jdbcSystemResource, "Name");
            final ObjectName jdbcResourceName = (ObjectName) server.getAttribute(this.jdbcSystemResource, "JDBCResource");
            final ObjectName jdbcDataSourceParamsName = (ObjectName) server.getAttribute(jdbcResourceName, "JDBCDataSourceParams");
            final String[] jndiNames = (String[]) server.getAttribute(jdbcDataSourceParamsName, "JNDINames");

            // With a null or empty array no connection is opened and null is returned.
            if ((jndiNames != null) && (jndiNames.length > 0)) {
                try {
                    // Only the first JNDI name is used: for names {jdbc/a, jdbc/b} the connection
                    // comes from jdbc/a.
                    connection = getConnection(jndiNames[0]);
                    final DatabaseMetaData databaseMetaData = connection.getMetaData();
                    data = new MetaData(name, databaseMetaData);
                }
                catch (NameNotFoundException e) {
                    // A missing JNDI binding is logged and yields null rather than an exception;
                    // other failures go to the outer catch.
                    LOG.error("DataSource not found", e);
                }
            }
        }
        catch (Exception e) {
            // Any other failure, such as a missing MBean attribute or a SQLException, is wrapped
            // as a CollectionException.
            throw new CollectionException(e);
        }
        finally {
            // The close runs on success and on failure, so each call releases its connection; an
            // error while closing is dropped so it cannot replace the result or the original
            // exception.
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {
            }
        }
        return data;
    }

    public String getDataSource()
            throws CollectionException {
        try {
            // Returns the JDBCSystemResource's Name attribute. A null MetaData causes a
            // NullPointerException here, and the catch turns it into an empty string, as it does
            // every other failure.
            return getDatabaseMetaData().getDataSourceName();
        }
        catch (Exception e) {
            return "";
        }
    }

    public String getDatabaseProductName()
            throws CollectionException {
        try {
            // As with getDataSource, each call opens and closes its own connection, so reading all
            // five string attributes costs five connections.
            return getDatabaseMetaData().getDatabaseProductName();
        }
        catch (Exception e) {
            return "";
        }
    }

    public String getDatabaseProductVersion()
            throws CollectionException {
        try {
            return getDatabaseMetaData().getDatabaseProductVersion();
        }
        catch (Exception e) {
            return "";
        }
    }

    public String getDriverName()
            throws CollectionException {
        try {
            return getDatabaseMetaData().getDriverName();
        }
        catch (Exception e) {
            return "";
        }
    }

    public String getDriverVersion()
            throws CollectionException {
        try {
            return getDatabaseMetaData().getDriverVersion();
        }
        catch (Exception e) {
            return "";
        }
    }

    public ObjectName getParent()
            throws CollectionException {
        try {
            final MBeanServer server = getMBeanServer();

            final String name = (String) server.getAttribute(this.jdbcSystemResource, "Name");

            // Finds the JDBCDataSourceRuntime with the same Name under any other keys; the first
            // from the set is returned, and null when none matches or any step fails.
            final Set<ObjectName> objectNames = server.queryNames(new ObjectName("com.bea:*,Name=" + name + ",Type=JDBCDataSourceRuntime"), null);
            if (objectNames.isEmpty()) {
                return null;
            }
            return objectNames.iterator().next();
        }
        catch (Exception e) {
        }
        return null;
    }
}
