/*
 * Builds an XML document of a WebLogic domain's com.bea MBeans, nested by each MBean's Parent
 * attribute, and appends the security configuration from a JmxSecurityCollector. Each instance is
 * bound to one connection chosen by its constructor: the local runtime MBean server found through
 * JNDI, or a remote domain-runtime server reached over t3 with credentials. collectMBeans either
 * loads every com.bea MBean into the tree or keeps a request map of types and attributes.
 * getXMLTree then queries the requested types and renders the tree through mutual recursion of
 * getXMLSubTree and appendElement, filtering attributes through the map. It then closes any remote
 * connector, so a remote instance serves one render.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.health.HealthState;
import weblogic.management.MBeanHome;

public class Jmx9DomainCollector implements JmxCollectorType {

	/**
	 * startQuery appends a requested type, so JDBCConnectionPool gives
	 * com.bea:*,Type=JDBCConnectionPool.
	 */
	private static final String MBEAN_QUERY = "com.bea:*,Type=";
	private static final Log LOG = LogFactory.getLog(Jmx9DomainCollector.class);
	/**
	 * Each instance queries the connection its own constructor set.
	 */
	private MBeanServerConnection mbeanServer;
	/**
	 * The remote connection, closed once the tree is rendered; null for the local MBean server.
	 */
	private JMXConnector connector;
	private SimpleTree tree;
	/**
	 * Type name to a Set of wanted attribute names; a missing entry or empty Set means all
	 * attributes. Its keys drive startQuery and are looked up by sanitized element name.
	 */
	Map mBeanReqModel = new HashMap();
	private Collection typesNotDealtWith = new ArrayList();
	/**
	 * Bean type to the single attribute whose value is masked on output.
	 */
	private Map passwordAttributes = new HashMap();
	private JmxSecurityCollector jsc;
	
	/**
	 * Connector stays null here, so getXMLTree has nothing to close.
	 */
	public Jmx9DomainCollector(MBeanHome home) throws IOException, AttributeNotFoundException,
			InstanceNotFoundException, MalformedObjectNameException,
			MBeanException, ReflectionException, NamingException {
		InitialContext ctx = new InitialContext();
		mbeanServer = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
		tree = new SimpleTree(mbeanServer);
		jsc = new JmxSecurityCollector(home);
		initPasswordAttributes();
	}

	public Jmx9DomainCollector(String username, String password,
			String hostname, int port, MBeanHome home) throws IOException, AttributeNotFoundException,
			InstanceNotFoundException, MalformedObjectNameException,
			MBeanException, ReflectionException, NamingException {
		// The URL combines the t3 protocol, host, port and the JNDI path of the domain runtime
		// MBean server; the username and password go in as JNDI principal and credentials, and the
		// provider package selects WebLogic's remote connector.
		String protocol = "t3";
		String jndiroot = "/jndi/";
		String mserver = "weblogic.management.mbeanservers.domainruntime";
		JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, port,
				jndiroot + mserver);
		Hashtable h = new Hashtable();
		h.put(Context.SECURITY_PRINCIPAL, username);
		h.put(Context.SECURITY_CREDENTIALS, password);
		h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
				"weblogic.management.remote");
		// connect opens the connection at once, so an unreachable host or rejected login fails the
		// constructor.
		connector = JMXConnectorFactory.connect(serviceURL, h);
		mbeanServer = connector.getMBeanServerConnection();
		tree = new SimpleTree(mbeanServer);
		jsc = new JmxSecurityCollector(home);
		initPasswordAttributes();
	}

	public void collectMBeans(Map mBeanReqModel)
		throws MalformedObjectNameException, AttributeNotFoundException,
		InstanceNotFoundException, MBeanException, ReflectionException,
		IOException {
		
		this.mBeanReqModel = mBeanReqModel;
		
		// The map is kept by reference. A non-empty map only registers its keys as security types
		// here; the matching MBeans are queried later, when getXMLTree runs startQuery.
		if (mBeanReqModel.size() == 0) {
			collectMBeans();
		} else {
			//Get security types to query
			Iterator it = mBeanReqModel.keySet().iterator();
			while (it.hasNext()) {
				jsc.addType((String)it.next());
			}
		}
	}	
	/**
	 * Adds every com.bea MBean with its Parent chain to the tree and asks the security collector
	 * for all types; the request map is left as it was.
	 */
	public void collectMBeans() throws MalformedObjectNameException, IOException, AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
		Set results = mbeanServer.queryMBeans(new ObjectName("com.bea:*"), null);
		Iterator it = results.iterator();
		while (it.hasNext()) {
			ObjectName result = ((ObjectInstance) it.next()).getObjectName();
			addMBeanToTree(result);
		}
		//collect the security mbeans
		jsc.addType("All");
	}

	private void startQuery() throws MalformedObjectNameException, IOException,
			AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
		
		
		//queryMBeans
		Iterator queryIt = mBeanReqModel.keySet().iterator();
		while (queryIt.hasNext()) {
			// With an empty map no query runs, which is why collectMBeans(Map) fills the tree
			// itself in that case. MBeans matched by several queries are still added once.
			String queryStr = MBEAN_QUERY + queryIt.next();
			Set results = mbeanServer.queryMBeans(new ObjectName(
					queryStr), null);
			Iterator it = results.iterator();
			while (it.hasNext()) {
				ObjectName result = ((ObjectInstance) it.next())
						.getObjectName();
				addMBeanToTree(result);
			}
		}
	}

	/**
	 * Recurses up the Parent attribute so ancestors are in the tree before a child attaches: for a
	 * chain where C's parent is B and B's parent is A, adding C adds A at the top, B under A, then
	 * C under B. It returns its argument, which is the node the caller's child attaches to;
	 * containsObject keeps MBeans shared by several chains from being added twice.
	 */
	private ObjectName addMBeanToTree(ObjectName mbean)
			throws AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException, IOException {
		ObjectName parent = null;
		try {
			parent = (ObjectName) mbeanServer.getAttribute(mbean, "Parent");
		} catch (AttributeNotFoundException e) {
            LOG.debug("attribute: " + parent + " no found.  skipping and moving on...");
		}
		if (parent != null) {
			ObjectName otherParent = addMBeanToTree(parent);
			if (!tree.containsObject(mbean))
				tree.addObject(otherParent, mbean);
			return mbean;
		} else {
			if (!tree.containsObject(mbean))
				tree.addObject(null, mbean);
			return mbean;
		}
	}

	/**
	 * The element name comes from the ObjectName's Type key, else the Type attribute, else the
	 * Name attribute; com.bea:Name=myserver,Type=Server gives <Server ...>. If both Type sources
	 * are absent and Name is not found, the MBean and its whole subtree are left out.
	 */
	private void getXMLSubTree(ObjectName root, StringBuffer buffer)
			throws AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException, IOException,
			IntrospectionException {
		String type = null;
        String typeKeyProperty = null;
        
		try {
			typeKeyProperty = root.getKeyProperty("Type");
            type = typeKeyProperty;
		} catch(NullPointerException e){
            LOG.debug("root attribute 'ObjectName' does not contain key property 'Type'", e);
        }
        
        String typeAttribute = null;
		// Read even when the key property already decided the name; only a missing attribute is
		// tolerated, and other errors abort the render.
		try { 
            typeAttribute = (String) mbeanServer.getAttribute(root, "Type"); 
        }
        
        catch (AttributeNotFoundException e) {
            LOG.debug("root attribute 'Type' not found ", e);
        }
		
		try {
            if (typeKeyProperty == null && typeAttribute == null){
                type = (String) mbeanServer.getAttribute(root, "Name");
            }
            else if (typeKeyProperty == null && typeAttribute != null){
                type = typeAttribute;
            }
            else {
                type = typeKeyProperty; 
            }
            
            appendElement(buffer, root, type);
		} catch(AttributeNotFoundException e) {
            LOG.debug("root attribute 'Name' not found ", e);
        }
	}
	
	/**
	 * The opening tag carries the attributes, every child subtree is written between the tags, and
	 * each element ends with a newline.
	 */
	private void appendElement(StringBuffer buffer, ObjectName root, String element) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException, IOException, IntrospectionException
	{
	    // This sanitized name also keys the attribute filter in outputXMLAttributes.
	    String el = XmlHelper.replaceInvalidElementName(element);
	    buffer.append('<');
        buffer.append(el);
        buffer.append(" ");
        outputXMLAttributes(el,root,buffer);
        buffer.append(">");
        Object[] children = tree.getChildren(root);
        for (int i = 0; i < children.length; i++) {
            getXMLSubTree((ObjectName)children[i], buffer);
        }
        buffer.append("</" + el + ">\n");                                                                                             
	}
	
	/**
	 * Writes ObjectName first, then each MBean attribute that passes the request filter, converted
	 * by declared type and optionally masked; a failing attribute is logged at debug and skipped
	 * alone.
	 */
	private void outputXMLAttributes(String element, ObjectName mbean, StringBuffer buffer) 
	throws InstanceNotFoundException, IntrospectionException, 
	ReflectionException, IOException, AttributeNotFoundException, 
	MBeanException
	{
		MBeanInfo info = mbeanServer.getMBeanInfo(mbean);
		MBeanAttributeInfo[] attrs = info.getAttributes();
		// get the ObjectName which is the mbean name + domain
		buffer.append("ObjectName");		
		buffer.append("=\"");
		buffer.append(mbean);
		buffer.append("\" ");
		
		// get mbean Type
		String beanName = mbean.getCanonicalName();
		String domain = mbean.getDomain();
		String beanType = "";
		// Canonical names sort their keys, so for com.bea:Name=p1,Type=JDBCConnectionPool the text
		// Type= sits at index 16, and the value starts at 21 and, with no comma after it, runs to
		// the end. Without a Type key beanType stays empty and nothing is masked.
		int startIdx = beanName.indexOf("Type=");
		int endIdx = beanName.indexOf(",", startIdx);
		if(startIdx > 0) {
			if (endIdx == -1)
				beanType = beanName.substring(5 + startIdx);
			else
				beanType = beanName.substring(5 + startIdx, endIdx);
		}
		// Set of requested attributes for this type
		Set attrReq = (Set) mBeanReqModel.get(element);
		for (int i = 0; i < attrs.length; i++) {
			MBeanAttributeInfo attr = attrs[i];
			String type = attr.getType();
			boolean maskPassword = false;
			try {
				long startTime = System.currentTimeMillis();
				String name = attr.getName();
				// check if the attribute is required
				if (attrReq == null || attrReq.isEmpty() || (!attrReq.isEmpty() && attrReq.contains(name))) {
					// mask attributes known to hold clear text passwords
					if (domain.equals("com.bea")) {
						// Masking needs the com.bea domain and the exact attribute listed for this
						// type, and it acts only in the final toString branch; the value is still
						// read first.
						if (passwordAttributes.containsKey(beanType)) {
							String attrName = (String) passwordAttributes.get(beanType);
							if (attrName.equals(name)) {
								LOG.debug("Skipping clear text password in mbean " + beanType + " attribute " + attrName);
								maskPassword = true;
							}
						}
					}
					// This null check is a full read, so each written attribute is fetched twice;
					// null values and ThreadStackDump write nothing.
					if (!name.equals("ThreadStackDump")
							&& (mbeanServer.getAttribute(mbean, name) != null)) {
						if (type.startsWith("[Ljavax.management.ObjectName;")) {
							// iterate through array
							loopArray(buffer, mbean, name);
						} else if (type.startsWith("[Ljava.util.Properties;")) {
							Properties[] p = (Properties[]) mbeanServer
									.getAttribute(mbean, name);
							buffer.append(formatAttribute(name, MBeanAttributeHelper.getProperties(p)));
						} else if (type.startsWith("java.util.Properties")) {
							// this is is a jmx defined Properties list
							Properties p = (Properties) mbeanServer
									.getAttribute(mbean, name);
							buffer.append(formatAttribute(name, MBeanAttributeHelper.getProperties(p)));
						} else if (type.startsWith("[Ljava.lang.String;")) {
							String[] str = (String[]) mbeanServer.getAttribute(
									mbean, name);
							buffer.append(formatAttribute(name, MBeanAttributeHelper.getStrings(str)));
						} else if (type.equals("java.util.Date")) {
							Date d = (Date) mbeanServer
									.getAttribute(mbean, name);
							buffer.append(formatAttribute(name, MBeanAttributeHelper.getDate(d)));
						} else if (type.equals("javax.management.ObjectName")) {
							ObjectName obj = (ObjectName) mbeanServer
									.getAttribute(mbean, name);
							buffer.append(formatAttribute(name, obj.toString()));
						} else if (type.equals("weblogic.health.HealthState")) {
							HealthState h = (HealthState) mbeanServer
									.getAttribute(mbean, name);
							buffer.append(formatAttribute(name, MBeanAttributeHelper.getHealthState(h)));
						} else if (type.startsWith("[Lweblogic.health.HealthState;")) {
							HealthState[] h = (HealthState[]) mbeanServer
									.getAttribute(mbean, name);
							buffer.append(formatAttribute(name, MBeanAttributeHelper.getHealthState(h)));
						} else {
							// if we got to here, lets get the attribute
							// as a string
							buffer.append(formatAttribute(name,
									mbeanServer.getAttribute(mbean, name).toString(), 
									maskPassword));
						}
					}
				}
				// Integer division: 3999 ms gives 3 and is not logged, while 4000 ms gives 4 and
				// is.
				long totalTime = (System.currentTimeMillis() - startTime) / 1000;
				if (totalTime > 3) {
					LOG.debug("attr:" + name + " time:" + totalTime);
				}
			} catch (MBeanException e) {
                LOG.debug("MBeanException",e);   
			} catch (Exception e) {
                LOG.debug("Exception",e);
			}
		}
	}
	
	private void outputXMLAttributesValues() {
		
	}

	/**
	 * Writes the array as one attribute: names a and b give ['a', 'b'], a null entry gives '', and
	 * an empty array writes nothing.
	 */
	private void loopArray(StringBuffer buffer, ObjectName mbean, String name)
			throws AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException, IOException {
		ObjectName[] objarray = (ObjectName[]) mbeanServer.getAttribute(mbean,
				name);
		if (objarray.length > 0) {
			StringBuffer value = new StringBuffer("");
			value.append("[");
			for (int i = 0; i < objarray.length; i++) {
				ObjectName obj = objarray[i];
				value.append("'");
				if (obj != null && obj.toString() != null)
					value.append(obj.toString());
				value.append("'");
				if (i + 1 < objarray.length)
					value.append(", ");
			}
			value.append("]");
			buffer.append(formatAttribute(name, value.toString()));
		}
	}
	
	
	private String formatAttribute(String name, String value) {
		return formatAttribute(name, value, false);
	}
	/*
	 * if the maskAttribute is true, replace the value with masked string
	 */
	private String formatAttribute(String name, String value, boolean maskAttribute) {
		String val;
		// The fixed mask hides the length of the value as well as its content.
		if (maskAttribute) {
			val = "********";
		} else {
			val = XmlHelper.replaceInvalidValue(value);
		}
		return XmlHelper.replaceInvalidAttributeName(name) + "=\""
				+ val + "\" ";
	}

	/**
	 * A remote instance is good for one call, because the connector is closed before returning.
	 */
	public String getXMLTree() throws AttributeNotFoundException,
			InstanceNotFoundException, MBeanException, ReflectionException,
			IOException, IntrospectionException, MalformedObjectNameException {
		StringBuffer buffer = new StringBuffer("");
		startQuery();
		Object[] rootChildren = tree.getChildren(tree.getRootNode());
		for (int i = 0; i < rootChildren.length; i++)
			getXMLSubTree((ObjectName) rootChildren[i], buffer);
		if(LOG.isDebugEnabled()) {
			Collections.sort((ArrayList)typesNotDealtWith);
			Iterator itor = typesNotDealtWith.iterator();
			while(itor.hasNext()) {
				LOG.debug((String)itor.next());
			}
		}
		buffer.append(jsc.getSecurityConfiguration());
		if (connector != null)
			connector.close();
		return buffer.toString();
	}
	
	/*
	 * We have a list of the mbeans and their attributes which may have
	 * password as clear text.
	 */
	private void initPasswordAttributes() {
		// Keys are compared with the Type key from the ObjectName and values with attribute names,
		// both exactly.
		passwordAttributes.put("JDBCConnectionPool", "Password");
		passwordAttributes.put("ServerStart", "Password");
		passwordAttributes.put("ServerStartConfig", "Password");
		passwordAttributes.put("NodeManager", "CertificatePassword");
	}
}
