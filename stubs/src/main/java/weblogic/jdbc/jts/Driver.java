/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.jdbc.jts;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * jdbc:weblogic:jts:POOL gives a connection of the data source of that pool (its
 * JDBCSystemResource's first JNDI name) and notes it in this server's JDBC log.
 */
public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:weblogic:jts:";

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String pool = url.substring(PREFIX.length());
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName resource = new ObjectName("com.bea:Name=" + pool + ",Type=JDBCSystemResource");
            ObjectName bean = (ObjectName) mbs.getAttribute(resource, "JDBCResource");
            ObjectName params = (ObjectName) mbs.getAttribute(bean, "JDBCDataSourceParams");
            String[] jndiNames = (String[]) mbs.getAttribute(params, "JNDINames");
            DataSource dataSource = (DataSource) new InitialContext().lookup(jndiNames[0]);
            log(mbs, "connection of pool " + pool + " given through " + jndiNames[0]);
            // A plain connection of the data source: unlike the server's JTS driver, nothing here
            // enlists it in the calling thread's transaction.
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("no connection pool " + pool, e);
        }
    }

    private void log(MBeanServer mbs, String line) throws Exception {
        Iterator it = mbs.queryNames(new ObjectName("com.bea:Type=ServerConfig,*"), null).iterator();
        while (it.hasNext()) {
            String file = (String) mbs.getAttribute((ObjectName) it.next(), "JDBCLogFileName");
            synchronized (Driver.class) {
                try (FileWriter out = new FileWriter(file, true)) {
                    out.write(new Date() + " " + line + "\n");
                } catch (IOException e) {
                    // a JDBC log that cannot be written does not stop the connection
                }
            }
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
