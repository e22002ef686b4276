/*
 * MBean that reports driver and database product details for each JDBC system resource.
 * getDatabaseMetaData finds the MBean server through JNDI and queries it for JDBCSystemResource
 * MBeans. It follows each one's attributes to the data source's JNDI names and opens a connection
 * through the first name to read DatabaseMetaData. The results are keyed by resource name, sorted,
 * and rendered by getXMLFormattedReturnValue as an XML document. One InitialContext, created
 * lazily or injected, serves both the MBean server and the DataSource lookups.
 */
package oracle.sysman.guardian.collectors;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCMetaDataRuntime extends NotificationBroadcasterSupport
								                 implements JDBCMetaDataRuntimeMBean, MBeanRegistration

{

  private static final Log LOG = LogFactory.getLog(JDBCMetaDataRuntime.class);
  /**
   * ObjectName pattern matching every MBean in the com.bea domain that has
   * Type=JDBCSystemResource, whatever other key properties it carries.
   */
  public static final String JDBC_SYSTEM_RESOURCE_MBEAN_NAME =
    "com.bea:Type=JDBCSystemResource,*";
  /**
   * JNDI name under which getMBeanServer finds the runtime MBean server.
   */
  public static final String MBEAN_SERVER_LOOKUP_NAME = "java:comp/jmx/runtime";
  
  /**
   * Cached JNDI context; it stays null until first use or injection and is then shared by every
   * lookup.
   */
  private transient InitialContext context = null;

  public JDBCMetaDataRuntime()
    {
      
    }
  
  /**
   * Replaces the context used for all later lookups. Called before collecting, it takes the place
   * of the default context that getInitialContext would otherwise create.
   */
  public void setInitialContext(InitialContext context)
    {
      
      this.context = context;
      
    }
  
  protected InitialContext getInitialContext() throws NamingException
    {

      if (context == null)
          
        context = new InitialContext();
      
      return context;
      
    }
  
  /**
   * Looks up name as a DataSource. A binding of another type makes the cast throw
   * ClassCastException, which getDatabaseMetaData reports as a CollectionException. The caller
   * must close the returned connection.
   */
  protected Connection getConnection(String name) throws SQLException,
                                                         NamingException
    {

      DataSource dataSource = (DataSource) getInitialContext().lookup(name);
      
      return dataSource.getConnection();

    }

protected MBeanServer getMBeanServer() throws NamingException

  {

    return (MBeanServer) getInitialContext().lookup(MBEAN_SERVER_LOOKUP_NAME);

  }

/**
 * For each matching resource, reads Name and JDBCResource, then reads JNDINames from the
 * JDBCDataSourceParams MBean, and connects to read metadata. An unbound JNDI name only drops that
 * entry. Any other failure, from a connection or an attribute read, aborts the whole collection as
 * a CollectionException.
 */
protected Map<String, MetaData> getDatabaseMetaData() throws CollectionException

  {
    
    Connection connection = null;

    try

      {
      
        MBeanServer server = getMBeanServer();

        Set<ObjectName> names =
          server.queryNames(new ObjectName(JDBC_SYSTEM_RESOURCE_MBEAN_NAME), null);

        Map<String, MetaData> data = new HashMap<String, MetaData>();

        
        for (ObjectName name : names)

          {

            String dataSourceName =
              (String) server.getAttribute(name, "Name");
            
            ObjectName jdbcResourceName =
              (ObjectName) server.getAttribute(name, "JDBCResource");
            
            ObjectName jdbcDataSourceParamsName =
              (ObjectName)
                server.getAttribute(jdbcResourceName,
                                    "JDBCDataSourceParams");
            
            String[] jndiNames =
              (String[])
                server.getAttribute(jdbcDataSourceParamsName, "JNDINames");

            // Resources without JNDI names are left out; given names such as jdbc/a and jdbc/b,
            // only jdbc/a is used.
            if (jndiNames != null && jndiNames.length > 0)

              {

                try

                  {
            
                    connection = getConnection(jndiNames[0]);

                    DatabaseMetaData databaseMetaData =
                      connection.getMetaData();

                    // Entries are keyed by the Name attribute, so of two resources with the same
                    // name only the later one is kept.
                    data.put(dataSourceName, new MetaData(databaseMetaData));

                  }
                
                catch (NameNotFoundException e)
                  
                  {

                    LOG.error("DataSource not found", e);
                    
                  }

                finally

                  {

                    // release each data source's connection before moving on
                    try

                      {

                        if (connection != null)

                          connection.close();

                      }

                    catch (Exception e)

                      {

                      }

                    // Cleared so that the outer finally does not close the same connection a
                    // second time.
                    connection = null;

                  }

              }
              
          }

        return data;
        
      }
    
    catch (Exception e)
      
      {

        throw new CollectionException(e);
        
      }

    finally
      
      {

        try
          
          {

            if (connection != null)
              
              connection.close();

          }
        
        catch (Exception e)
          
          {
            
          }
          
      }

  }

/**
 * Collects first, then sends one notification, then formats. If collection throws, no notification
 * is sent.
 */
public String jdbcMetaData() throws CollectionException
    {
       
        Map<String, MetaData> data = getDatabaseMetaData();
        
        Notification notification = new Notification("", "", 11);
        sendNotification(notification);
        
        return getXMLFormattedReturnValue(data);
        
    }
    
    /**
     * Writes one DataSource element per entry, holding DriverName, DriverVersion,
     * DatabaseProductName and DatabaseProductVersion. The name and every value pass through
     * XmlUtil.escapeSpecialCharacters.
     */
    private String getXMLFormattedReturnValue(Map<String,MetaData> data) throws CollectionException
    {
        
        // The TreeMap orders entries by name using String ordering, so keys b, A, a come out as A,
        // a, b, independent of the HashMap's iteration order.
        SortedMap map = Collections.synchronizedSortedMap(new TreeMap(data));
        
        StringBuilder builder = new StringBuilder();
        
        builder.append("<DatabaseMetaData>\n");
        
        Set<String> keys = map.keySet();
        
        for (String key : keys)
        {
            
            builder.append("\t<DataSource name=\""+XmlUtil.escapeSpecialCharacters(key)+"\">\n");
            
            MetaData metadata = (MetaData)map.get(key);
            
            builder.append("\t\t<DriverName>");
            builder.append(XmlUtil.escapeSpecialCharacters(metadata.getDriverName()));
            builder.append("</DriverName>\n");
            builder.append("\t\t<DriverVersion>");
            builder.append(XmlUtil.escapeSpecialCharacters(metadata.getDriverVersion()));
            builder.append("</DriverVersion>\n");
            builder.append("\t\t<DatabaseProductName>");
            builder.append(XmlUtil.escapeSpecialCharacters(metadata.getDatabaseProductName()));
            builder.append("</DatabaseProductName>\n");
            builder.append("\t\t<DatabaseProductVersion>");
            builder.append(XmlUtil.escapeSpecialCharacters(metadata.getDatabaseProductVersion()));
            builder.append("</DatabaseProductVersion>\n");
            
            builder.append("\t</DataSource>\n");
            
        }
        
        builder.append("</DatabaseMetaData>");
        
        return builder.toString();
        
    }

public String getHelp()
    {
        return "Help Me";
    }
    
    public void postDeregister()
    {
        System.out.println("JDBCMetaData.postDeregister()");
    }
    
    public void postRegister(Boolean registrationDone)
    {
        System.out.println("JDBCMetaData.postRegister()");
    }
    
    public void preDeregister() throws Exception
    {
        System.out.println("JDBCMetaData.preDeregister()");
    }
    
    /**
     * Returns the given name unchanged, so the MBean is registered under the name the caller
     * chose.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        System.out.println("JDBCMetaData.preRegister()");
        return name;
    }

/**
 * Attribute-style accessor: reading the JDBCMetaData attribute runs the full collection and sends
 * a notification, just like the operation.
 */
public String getJDBCMetaData() throws CollectionException

  {

    return jdbcMetaData();

  }

}
