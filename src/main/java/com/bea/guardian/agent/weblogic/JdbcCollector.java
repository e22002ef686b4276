/*
 * Collects driver and database details for each JDBC connection pool on the server and returns
 * them as one XML fragment. invoke reads the pool names from the JDBCConnectionPoolRuntime MBeans,
 * finds each pool's data source name and starts one JdbcCollectorDispatch thread per pool. It then
 * polls the threads, appending each finished thread's XML to a shared buffer, and stops any still
 * running once the wait passes 15 seconds. openTag and closeTag write the opening and closing
 * collectorData markup, with start and end times under the jdb prefix.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.WebLogicMBean;

public class JdbcCollector extends WebLogicCollector {
	private static final Log LOG = LogFactory.getLog(JdbcCollector.class);

    public boolean broadcast() {
	  return true;
	}
    
    @Override
    public void closeTag(OutputStream o) throws IOException {
        // The end-time content comes before the closing collectorData tag, mirroring openTag,
        // which writes the start time after the opening tag.
        String s = getEndTime("jdb") + "</collectorData>";   
        o.write(s.getBytes("UTF-8"));
   }
    
	public String getInfo() {
		return "JdbcCollector";
	}

	/*
	 * Param is not used.
	 */
	@Override
	public InputStream invoke(Object param) throws CollectorException {
		// Each finished worker's XML is appended here in completion order, not pool-name order, so
		// the order of jdbcData elements can differ between calls.
		StringBuffer sb = new StringBuffer("");
		try {
			// If one of the three MBean exceptions caught below is thrown here or in
			// getDataSourceName, polling never starts, and the buffer is still empty because
			// nothing is appended before polling. CollectorException is not caught and reaches the
			// caller.
			Set cp = getConnectionPoolNames();
			List workerThreads = new ArrayList();
			
            // iterate over the connection pool names
			Iterator poolNamesIt = cp.iterator();
			while (poolNamesIt.hasNext()) {
				String poolName  = (String)poolNamesIt.next();
				// Yields an empty string when no data source names this pool; the thread is still
				// started with that empty name.
				String dsName = getDataSourceName(poolName);
				
				AgentThread dms = new JdbcCollectorDispatch(dsName, poolName);
				dms.setName("Guardian JDBC Thread poolName: " + poolName + " datasource: " + dsName);
				if (LOG.isDebugEnabled()) {
					LOG.debug(dms.getName());
				}
				dms.start();
				workerThreads.add(dms);
			}
			// stay here until the threads are done or the wait times out
			long startTime = getTimeInMillis(); // start time
			 // time since we started waiting
            int seconds;
            
			// Polls until every worker has been removed as completed, or until the timeout check
			// below fires.
			for (;true;) {				
				if (workerThreads.isEmpty()) {
					break;
				}
				// Whole seconds since polling began, taken modulo 60; for example 16 500 ms gives
				// 16, which passes the check below.
				seconds = (int) ((getTimeInMillis() - startTime) / 1000 % 60) ;
				for (int i = 0; i < workerThreads.size(); i++) {
					JdbcCollectorDispatch at = (JdbcCollectorDispatch)workerThreads.get(i);
					if (at.isCompleted()) {
						sb.append(at.getXmlResult());
						workerThreads.remove(at);
					}						
				}
				
				// we stop after waiting more than 15 seconds
				if (seconds > 15) {
					LOG.warn("time to completion is greater than 60 seconds, returning data so breaking out regardless if threads are finished");
					// stop each one
					for (int i = 0; i < workerThreads.size(); i++) {
						AgentThread at = (AgentThread)workerThreads.get(i);
						// Workers still running at the timeout are stopped and their output
						// dropped; only threads already marked completed added XML to the buffer.
						at.stop();
						at = null;
					}
					
					break;
				}				
			}
		} catch (AttributeNotFoundException e) {
			LOG.warn(e);
		} catch (MBeanException e) {
			LOG.warn(e);
		} catch (ReflectionException e) {
			LOG.warn(e);
		}
		if (LOG.isDebugEnabled()) {
		    LOG.debug("jdbc result: " + sb.toString());
		}
		ByteArrayInputStream in;
		try {
			in = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.warn("UnsupportedEncodingException", e);
			in = new ByteArrayInputStream(sb.toString().getBytes());
		}
		return in;
	}
	
    /**
     * Builds the set from the Name attribute of each JDBCConnectionPoolRuntime MBean; the HashSet
     * drops duplicate names, so each name gets one worker thread.
     */
    protected Set getConnectionPoolNames() throws AttributeNotFoundException,
			MBeanException, ReflectionException, CollectorException {
		JmxHelper jmx = new JmxHelper();
        Set mbeansSet = jmx.getMBean("JDBCConnectionPoolRuntime");
		Set connPools = new HashSet();
		Iterator iter  = mbeansSet.iterator();
		while ( iter.hasNext() )
		{
			WebLogicMBean wlMBean = (WebLogicMBean)iter.next();
			connPools.add((String)wlMBean.getAttribute("Name"));
	    }
		return connPools;
	}

	protected String getDataSourceName(String poolName) throws CollectorException, AttributeNotFoundException, MBeanException, ReflectionException {
		JmxHelper jmx = new JmxHelper();
		// Plain and transactional data sources are searched together; the first one whose PoolName
		// equals poolName supplies the Name, and with several matches the set's iteration order
		// decides which wins.
		Set mbeansSet = jmx.getMBean("JDBCDataSource");
		Set txMbeansSet = jmx.getMBean("JDBCTxDataSource");
		mbeansSet.addAll(txMbeansSet);
		String value = "";		
		Iterator iter  = mbeansSet.iterator(); 
		while ( iter.hasNext() )
		{
		   WebLogicMBean dsMbean = (WebLogicMBean)iter.next();
		   String ppn = (String)dsMbean.getAttribute("PoolName");
		   if (ppn.equals(poolName)) {
			   value = (String)dsMbean.getAttribute("Name");
			   break;
		   }
		}
		return value;
   }

	/**
	 * tags end after attribute data, start before. 
	 */
	@Override
	public void openTag(OutputStream o) throws IOException {
		// The jdb namespace declared here is the prefix of the jdbcData elements built by the
		// dispatch threads, so they must be written between this and closeTag.
		String s = "<collectorData durationMillis=\"-1\" xsi1:type=\"jdb:JdbcDataType\" xmlns:tar=\"http://support.bea.com/ns/guardian/10/targetData\" xmlns:jdb=\"http://support.bea.com/ns/guardian/10/jdbcCollector\">" + getStartTime("jdb");
		o.write(s.getBytes("UTF-8"));
	}

	/**
	 * 
	 * @return whether the invoked function returns a stream or
	 * modifies its data via implicit setters on the dto, this is true here in JdbcCollector
	 */
	public boolean returnsData() {		
		return true;
	}
}
