/*
 * Holds the driver name and version and the database product name and version of one data source,
 * taken either from plain strings or from a JDBC DatabaseMetaData. The data source name is
 * optional: the two constructors without it leave it null, and it is the only field that is not
 * final. Values are copied once at construction, so later changes on the database side never show
 * up in an existing instance.
 */
package oracle.sysman.guardian.collectors;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MetaData {
    
    /**
     * Stays null when a constructor without a data source name is used, and getDataSourceName then
     * returns null.
     */
    private String dataSourceName;
    
    private final String driverName;
    
    private final String driverVersion;

    private final String databaseProductName;
    
    private final String databaseProductVersion;
    
    public MetaData(final String driverName, final String driverVersion, final String databaseProductName, final String databaseProductVersion) {
        this.driverName = driverName;
        this.driverVersion = driverVersion;
        this.databaseProductName = databaseProductName;
        this.databaseProductVersion = databaseProductVersion;
    }
    
    public MetaData(final String dataSourceName, final String driverName, final String driverVersion, final String databaseProductName, final String databaseProductVersion) {
        this.dataSourceName = dataSourceName;
        this.driverName = driverName;
        this.driverVersion = driverVersion;
        this.databaseProductName = databaseProductName;
        this.databaseProductVersion = databaseProductVersion;
    }
    
    /**
     * The four values are read right away, so the object no longer needs data or its connection
     * afterwards; a SQLException from the driver propagates and no object is built.
     */
    public MetaData(final DatabaseMetaData data)
    throws SQLException {
        this.driverName = data.getDriverName();
        this.driverVersion = data.getDriverVersion();
        this.databaseProductName = data.getDatabaseProductName();
        this.databaseProductVersion = data.getDatabaseProductVersion();
    }
    
    public MetaData(final String dataSourceName, final DatabaseMetaData data)
    throws SQLException {
        this.dataSourceName = dataSourceName;
        this.driverName = data.getDriverName();
        this.driverVersion = data.getDriverVersion();
        this.databaseProductName = data.getDatabaseProductName();
        this.databaseProductVersion = data.getDatabaseProductVersion();
    }

    public String getDataSourceName() {
        return this.dataSourceName;
    }
    
    public String getDriverName() {
        return this.driverName;
    }

    public String getDriverVersion() {
        return this.driverVersion;
    }
    
    public String getDatabaseProductName() {
        return this.databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return this.databaseProductVersion;
    }
    
}
