/*
 * Standard MBean interface for one data source: each getter becomes a read-only attribute
 * (getDataSource appears as DataSource), covering driver and database product details and the
 * parent runtime MBean's name.
 */
package oracle.sysman.guardian.collectors;

import javax.management.ObjectName;

/**
 * Management interface for JDBC database meta data attributes
 *
 */
public interface NewJDBCMetaDataRuntimeMBean {

    public String getDataSource()
            throws CollectionException;
    
    public String getDriverName()
            throws CollectionException;

    public String getDriverVersion()
            throws CollectionException;

    public String getDatabaseProductName()
            throws CollectionException;

    public String getDatabaseProductVersion()
            throws CollectionException;

    public ObjectName getParent()
            throws CollectionException;

}
