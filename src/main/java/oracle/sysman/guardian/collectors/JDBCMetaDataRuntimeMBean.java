/*
 * Management interface of JDBCMetaDataRuntime; both methods return the same metadata XML.
 */
package oracle.sysman.guardian.collectors;

public interface JDBCMetaDataRuntimeMBean

  {
  
    public String jdbcMetaData() throws CollectionException;
  
    public String getJDBCMetaData() throws CollectionException;

  }
