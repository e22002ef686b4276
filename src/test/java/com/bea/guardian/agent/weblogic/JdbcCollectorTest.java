/*
 * Starts the shared agent server once, then checks two collections for each of the two demo data
 * sources: the JdbcDataSpec output and the JDBCMetaDataRuntime part of the JmxDataSpec output.
 * Both must report the driver and database names and versions. The expected values are read from
 * an H2 connection the test opens itself, so they follow whichever H2 driver is on the class path.
 */
package com.bea.guardian.agent.weblogic;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.guardian.agent.XmlHelper;

public class JdbcCollectorTest {
    private static DatabaseMetaData h2;

    @BeforeClass
    public static void start() throws Exception {
        AgentServer.start();
        // An unnamed in-memory H2 database is enough because only its metadata is read; it is the
        // source of every expected driver and product value below.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
        h2 = connection.getMetaData();
    }

    @Test
    public void eachPoolAnswersItsDriverAndDatabase() throws Exception {
        String xml = AgentServer.collect("JdbcDataSpec").text();
        for (String name : new String[] { "DemoDataSource1", "DemoDataSource2" }) {
            // The element is matched as one exact string, so attribute order, the single quotes
            // and the child order must all stay as written.
            assertTrue(xml, xml.contains("<jdb:jdbcData dataSourceName='" + name + "' poolName='" + name + "'>"
                    + "<jdb:driverName>" + h2.getDriverName() + "</jdb:driverName>"
                    + "<jdb:driverVersion>" + h2.getDriverVersion() + "</jdb:driverVersion>"
                    + "<jdb:databaseProductName>" + h2.getDatabaseProductName() + "</jdb:databaseProductName>"
                    + "<jdb:databaseProductVersion>" + h2.getDatabaseProductVersion() + "</jdb:databaseProductVersion>"
                    + "</jdb:jdbcData>"));
        }
    }

    @Test
    public void eachDataSourceHasItsMetaDataMBeanUnderItsRuntime() throws Exception {
        String xml = AgentServer.collect("JmxDataSpec", "JmxDataSpec", "JDBCMetaDataRuntime").text();
        for (String name : new String[] { "DemoDataSource1", "DemoDataSource2" }) {
            String runtime = "<JDBCDataSourceRuntime ObjectName=\"com.bea:Name=" + name + ",Type=JDBCDataSourceRuntime\" ";
            int from = xml.indexOf(runtime);
            assertTrue(xml, from >= 0);
            // Takes the text from the end of the runtime's start tag up to the first closing
            // JDBCMetaDataRuntime tag after it. The next assertion then requires the metadata
            // MBean to be the runtime's first child.
            String metaData = xml.substring(xml.indexOf('>', from) + 1, xml.indexOf("</JDBCMetaDataRuntime>", from));
            assertTrue(metaData, metaData.startsWith("<JDBCMetaDataRuntime ObjectName=\"com.bea:Name=" + name + ",Type=JDBCMetaDataRuntime\" "));
            String[] expected = { "Parent", "com.bea:Name=" + name + ",Type=JDBCDataSourceRuntime", "DataSource", name,
                    "DriverName", h2.getDriverName(), "DriverVersion", h2.getDriverVersion(),
                    "DatabaseProductName", h2.getDatabaseProductName(), "DatabaseProductVersion", h2.getDatabaseProductVersion() };
            for (int i = 0; i < expected.length; i += 2) {
                // The leading space keeps a name such as DataSource from matching the tail of a
                // longer attribute name like JDBCDataSource. Values are compared in the form
                // XmlHelper.replaceInvalidValue gives them.
                assertTrue(metaData, metaData.contains(" " + expected[i] + "=\"" + XmlHelper.replaceInvalidValue(expected[i + 1]) + "\" "));
            }
        }
    }
}
