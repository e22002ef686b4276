/*
 * Reports the JVM system properties of the current WebLogic server as XML, together with runtime
 * memory figures. invoke checks the credentials from its parameter map, looks up the server with
 * them and opens a jls:server element naming it and saying whether it is the admin server. It
 * stores total, free and max memory as system properties, then emits one jls:property element per
 * property in sorted key order, skipping values that are not entirely printable. openTag and
 * closeTag write the surrounding collectorData markup with the jls prefix.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;
import com.bea.guardian.agent.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JlspCollector extends WebLogicCollector {

    /**
     * Fragments concatenated in invoke to build the jls:server and jls:property markup by hand.
     */
    private static final String OP_DOUBLE_QUOTE = "\"";
    private static final String OP_EQUAL = "=";
    private static final String SPACE = " ";
    private static final String CLOSING_TAG = ">";
    private static final String EMPTY_CLOSING_TAG = "/>";
    private static final String CLOSING_TAG_PREFIX = "</";
    private static final String STR_VALUE = "value";
    private static final String STR_NAME = "name";
    private static final String STR_ADMIN_SERVER = "adminServer";
    private static final String STR_PROPERTY = "jls:property";
    private static final String STR_SERVER = "jls:server";
    private static final String LESS_THAN = "<";

    /**
     * Log class instance
     */
    private static final Log LOG = LogFactory.getLog(JlspCollector.class);

    private static final String ERR_STR_SERVER_INFO_IS_NULL = "ServerInfo is null.";
    private static final String LOG_DEBUG_RETRIEVED_SYSTEM_PROPERTIES = "Retrieved System properties for server ";
    
    // precompiled pattern to check for unprintable characters
    Pattern pattern = Pattern.compile("\\p{Print}*");
	
	public boolean broadcast() {
        return true;
	}
	
    @Override
    public void closeTag(OutputStream o) throws IOException {
        String s = getEndTime("jls") + "</collectorData>";   
        o.write(s.getBytes("UTF-8"));
    }

    public String getInfo() {
		return "JlspCollector";
	}

    /**
     * Returns the property keys in alphabetical order.
     * @param properties the properties whose keys are sorted.
     * @return alphabetically ordered enumeration of the property keys.
     */

    private synchronized Enumeration getSortedBykey(Properties properties) {
        // Keys are copied into a Vector and sorted by natural order, so they must be mutually
        // comparable; for example java.version, file.encoding and os.name come back as
        // file.encoding, java.version, os.name.
        Enumeration keysEnum = properties.keys();
        Vector keyList = new Vector();
        while(keysEnum.hasMoreElements()){
            keyList.add(keysEnum.nextElement());
        }
        Collections.sort(keyList);
        return keyList.elements(); 
     }
    
	@Override
	public InputStream invoke(Object param) throws CollectorException {
	    InputStream is = null;
	    // param must be a Map whose username and password entries are String arrays; only the
	    // first element of each is used, and a missing entry throws NullPointerException on the
	    // array access before any check below.
	    Map params = (Map)param;
        String username = ((String[])params.get("username"))[0];
        String password = ((String[])params.get("password"))[0];
        try {
            // The request is refused only when both values are null; a single missing value still
            // goes on to the server lookup.
            if (username == null && password == null)
            {   // Username and password missing, send error instead of just returning
                // no system properties
                LOG.debug("Username and password required."); 
                throw new CollectorException("Username and password required.");
            }
        	StringBuffer buff = new StringBuffer();
            Server serverInfo = WebLogicHelper.getCurrentServer(username, password);
            if(serverInfo==null){
                LOG.error(ERR_STR_SERVER_INFO_IS_NULL);
                throw new CollectorException(ERR_STR_SERVER_INFO_IS_NULL);
            }
    
            // Start element, e.g. <jls:server name="myserver" adminServer="true">; unlike property
            // names and values, the server name is inserted as returned, without
            // XmlHelper.replaceInvalidValue.
            buff.append(LESS_THAN + STR_SERVER + SPACE 
                    + STR_NAME + OP_EQUAL + OP_DOUBLE_QUOTE + serverInfo.getServerName() + OP_DOUBLE_QUOTE + SPACE
                    + STR_ADMIN_SERVER + OP_EQUAL + OP_DOUBLE_QUOTE + serverInfo.isAdmin() + OP_DOUBLE_QUOTE + CLOSING_TAG);
    		
            Runtime r = Runtime.getRuntime();
            
            // Stored before the snapshot below so the memory figures appear in the sorted output
            // like any other property; they remain set on the JVM afterwards and each call
            // overwrites them with fresh values.
            System.setProperty("guardian.runtime.memory.total", r.totalMemory()+"");
        	System.setProperty("guardian.runtime.memory.free", r.freeMemory()+"");
        	System.setProperty("guardian.runtime.memory.max", r.maxMemory()+"");
        	
            Properties systemProps = System.getProperties();
            
            Enumeration e = getSortedBykey(systemProps);                                      
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // check for unprintable chars
                Matcher m = pattern.matcher(systemProps.getProperty(key));
                // The whole value must consist of characters matched by \p{Print}, which in Java
                // is printable ASCII by default; a value holding a newline, such as a line
                // separator, or non-ASCII text fails, is left out of the output and is only logged
                // at debug level.
                boolean isPrintable = m.matches();
                if (! isPrintable) {
                	      if (LOG.isDebugEnabled()) 
                	        LOG.debug("unprintable jlsp property: " + key + " : " + systemProps.getProperty(key));
                        }
                if (isPrintable) {
                    String value = new String(systemProps.getProperty(key).getBytes(), "UTF8");
                    value = XmlHelper.replaceInvalidValue(value);
                    buff.append(LESS_THAN + STR_PROPERTY + SPACE
                            + STR_NAME + OP_EQUAL + OP_DOUBLE_QUOTE + XmlHelper.replaceInvalidValue(key) + OP_DOUBLE_QUOTE + SPACE
                            + STR_VALUE + OP_EQUAL + OP_DOUBLE_QUOTE + value + OP_DOUBLE_QUOTE + EMPTY_CLOSING_TAG);
                }
            }
            // Closes the jls:server element opened before the loop, so the properties end up
            // nested inside it.
            buff.append(CLOSING_TAG_PREFIX + STR_SERVER + CLOSING_TAG);
            LOG.debug(LOG_DEBUG_RETRIEVED_SYSTEM_PROPERTIES + serverInfo.getServerName());
            String returnValue = buff.toString();
            is = new ByteArrayInputStream(returnValue.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Unlike JdbcCollector, an encoding failure is not recovered here; it is rethrown
            // wrapped in a CollectorException and no stream is returned.
            LOG.error("UnsupportedEncodingException", e);
            throw new CollectorException(e);
        }
        return is;
    }

	/**
	 * tags end after attribute data, start before. 
	 */
    @Override
    public void openTag(OutputStream o) throws IOException {
        // The jls namespace declared here is the prefix of the server and property elements that
        // invoke produces, so its output must fall between this and closeTag.
        String s = "<collectorData durationMillis=\"-1\" xsi1:type=\"jls:JlspDataType\" xmlns:tar=\"http://support.bea.com/ns/guardian/10/targetData\" xmlns:jls=\"http://support.bea.com/ns/guardian/10/jlspCollector\">" + getStartTime("jls");
        o.write(s.getBytes("UTF-8"));
    }

	/**
	 * 
	 * @return whether the invoked function returns a stream or
	 * modifies its data via implicit setters on the dto, this is true here in JlspCollector
	 */
	public boolean returnsData() {		
		return true;
	}
}
