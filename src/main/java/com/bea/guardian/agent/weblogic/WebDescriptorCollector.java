/*
 * Collects the deployment descriptor of each web application component found through JmxHelper and
 * wraps each one in a wd:web-descriptor element. openTag writes the collectorData start tag and a
 * start timestamp, invoke returns the descriptor elements, and closeTag writes the end timestamp
 * and the closing tag, so they must be written in that order.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.configuration.WebAppComponentMBean;
import weblogic.management.descriptors.WebDescriptorMBean;

/**
 * Collects Web components deployment descriptors 
 */
public class WebDescriptorCollector extends  WebLogicCollector
{
	private static final Log LOG = LogFactory.getLog(JmxCollector.class);

	public void closeTag(OutputStream out) throws IOException {
		
		String s = getEndTime("wd") + "</collectorData>";
		
		out.write(s.getBytes(ENCODE_STR));
	}

	/**
	 * The param must be a Map, since it is cast unconditionally; the elements follow the MBean
	 * set's iteration order and are concatenated without an enclosing element.
	 */
	public InputStream invoke(Object param) throws CollectorException {
		StringBuffer buffer = new StringBuffer("");
		Map params = (Map) param;
		String[] username = (String[]) params.get(USERNAME);
		String[] password = (String[]) params.get(PASSWORD);
		
		JmxHelper jmx = new JmxHelper();
		
		jmx.getHome();
		//get the web descriptors
		Set mbeans = jmx.getMBean("WebAppComponent");
		Iterator it = mbeans.iterator();
		
		while(it.hasNext())
		{
			WebAppComponentMBean wac = (WebAppComponentMBean)it.next();
			
			WebDescriptorMBean wd = wac.findOrCreateWebDescriptor();

			buffer.append("<wd:web-descriptor name=\"" + wac.getName() + "\">");
			// When no descriptor is returned the element is still written, just empty, so each
			// component always yields one element.
			if(wd != null)
			{
				//using toXML() method to represent webDescriptor in XML format.
				buffer.append(wd.getWebAppDescriptor().toXML(0));
			}
			buffer.append("</wd:web-descriptor>");
	
		}
		ByteArrayInputStream input; 
		
		try{
			// On an encoding failure the error is logged and the platform default charset is used
			// instead.
			input = new ByteArrayInputStream(buffer.toString().getBytes(ENCODE_STR));
		}
		catch(UnsupportedEncodingException e){
			LOG.error("UnsupportedEncodingException", e);
			input = new ByteArrayInputStream(buffer.toString().getBytes());
		}
		return input;
	}

	public void openTag(OutputStream out) throws IOException {
		
		String s = "<collectorData>" + getStartTime("wd");
		
		out.write(s.getBytes(ENCODE_STR));		
	}

	public boolean broadcast() {
		return false;
	}

	public String getInfo() {
		return "DsCollector";
	}

	public boolean returnsData() {
		return true;
	}
}
