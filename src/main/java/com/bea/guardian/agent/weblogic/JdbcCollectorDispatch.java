/*
 * Runs on its own thread to read one pool's driver and database metadata and turn it into a
 * jdb:jdbcData XML element. run begins a user transaction, connects through the WebLogic JTS
 * driver for the pool, builds the XML, then rolls the transaction back. Whatever the outcome, it
 * marks itself completed, which JdbcCollector polls for before calling getXmlResult.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.XmlHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.transaction.TransactionHelper;

public class JdbcCollectorDispatch extends AgentThread {
	
	private static final Log LOG = LogFactory.getLog(JdbcCollectorDispatch.class);
	
	private String dsName;
	private String poolName;
	/**
	 * Stays null if run fails before the metadata is read; getXmlResult then returns an empty
	 * string, so the collector's buffer gains nothing from this pool.
	 */
	private String xmlResult;	
	
	public JdbcCollectorDispatch(String dsName, String poolName) {
		this.dsName = dsName;
		this.poolName = poolName;
    }

	public String getXmlResult() {
		if (this.xmlResult != null) {
			return xmlResult;
		}
		return "";
	}
	
	@Override
	public void run() {
		Connection conn = null;
		try {
			// The transaction only wraps the connection and metadata read, and on success it is
			// rolled back rather than committed.
			UserTransaction tx = TransactionHelper.getTransactionHelper().getUserTransaction();
			tx.begin();
			// The URL is the fixed JTS prefix followed by the pool name; for example pool MyPool
			// gives jdbc:weblogic:jts:MyPool.
			conn = getJdbcConnection("weblogic.jdbc.jts.Driver", "jdbc:weblogic:jts:" + poolName);
			xmlResult = getMetaDataAsXml(conn, dsName, poolName);
			tx.rollback();
		} catch (SystemException e) {
			LOG.warn(e);
		} catch (SQLException e) {
			LOG.error(e);
		} catch (NotSupportedException e) {
			LOG.warn(e);
		} catch (InstantiationException e) {
			LOG.warn(e);
		} catch (IllegalAccessException e) {
			LOG.warn(e);
		} catch (ClassNotFoundException e) {
			LOG.warn(e);
		} finally {			
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (SQLException ce) {
					LOG.error("Cannot close connection", ce);
				}
			}
			// Done in finally so the polling collector sees completion even after an exception;
			// without it the collector would keep waiting until its timeout stops this thread.
			this.setCompleted(true);
			this.stop();
		}
	}

	private Connection getJdbcConnection(String driver, String url)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException {
		// The driver class is loaded and instantiated by reflection, and connect is passed null
		// properties, so only the URL tells it which pool to use.
		Class<?> clazz = Class.forName(driver);
		Driver myDriver = (Driver)clazz.newInstance();
		return myDriver.connect(url, null);
	}

	private String getMetaDataAsXml(Connection conn, String dsName, String poolName) throws SQLException {
		StringBuffer sb = new StringBuffer("");
		DatabaseMetaData meta = conn.getMetaData();
		String driverName = "";
		String driverVersion = "";
		String databaseProductName ="";
		String databaseProductVersion = "";
		// Each of the four fields is read in its own try block, so a failure leaves just that
		// field as an empty string while the other three are still reported.
		try {
			driverName = meta.getDriverName();
		} catch (SQLException e) {
			LOG.warn("failed to retrieve:" + driverName + " for dsName: " + dsName, e);
		}
		try {
			driverVersion = meta.getDriverVersion();
		} catch (SQLException e) {
			LOG.warn("failed to retrieve:" + driverVersion + " for dsName: " + dsName, e);
		}
		try {
			databaseProductName = meta.getDatabaseProductName();
		} catch (SQLException e) {
			LOG.warn("failed to retrieve:" + databaseProductName + " for dsName: " + dsName, e);
		}
		try {
			databaseProductVersion = meta.getDatabaseProductVersion();	
		} catch (SQLException e) {
			LOG.warn("failed to retrieve:" + databaseProductVersion + " for dsName: " + dsName, e);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("driverName: " + driverName);
			LOG.debug("driverVersion: " + driverVersion);
			LOG.debug("databaseProductName: " + databaseProductName);
			LOG.debug("databaseProductVersion: " + databaseProductVersion);
		}
		
		// Output shape, e.g. <jdb:jdbcData dataSourceName='ds'
		// poolName='p'><jdb:driverName>…</jdb:driverName>…</jdb:jdbcData> then a newline;
		// attributes use single quotes, and every value goes through XmlHelper.replaceInvalidValue
		// before insertion.
		sb.append("<jdb:jdbcData dataSourceName='");
		sb.append(XmlHelper.replaceInvalidValue(dsName));
		sb.append("' poolName='");
		sb.append(XmlHelper.replaceInvalidValue(poolName));
		sb.append("'>");
		
		sb.append("<jdb:driverName>");
		sb.append(XmlHelper.replaceInvalidValue(driverName));
		sb.append("</jdb:driverName>");
		sb.append("<jdb:driverVersion>");
		sb.append(XmlHelper.replaceInvalidValue(driverVersion));
		sb.append("</jdb:driverVersion>"); 
		sb.append("<jdb:databaseProductName>");
		sb.append(XmlHelper.replaceInvalidValue(databaseProductName));
		sb.append("</jdb:databaseProductName>");
		sb.append("<jdb:databaseProductVersion>");
		sb.append(XmlHelper.replaceInvalidValue(databaseProductVersion));
		sb.append("</jdb:databaseProductVersion>");
		sb.append("</jdb:jdbcData>\n");
		return sb.toString();						
	}
}
