/*
 * Renders one WebLogic MBean as a flat XML fragment: a jmx:time-started marker, an element named
 * after the bean's type whose XML attributes hold the MBean's attribute values, the end tag, then
 * a jmx:time-ended marker. getXMLAttributes reads the attribute list from the bean's MBeanInfo and
 * picks a conversion by declared type. MBeanAttributeHelper turns arrays, Properties and health
 * states into strings, and XmlHelper sanitizes names and values. Each attribute is read inside its
 * own guard, so one failing getter drops only that attribute. The only instance state is a set of
 * type names filled in the constructor and only read afterwards.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.XmlHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.health.HealthState;
import weblogic.management.ManagementRuntimeException;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

public class Jmx81ServerRuntimeCollector 
{
	private static final Log LOG = LogFactory.getLog(Jmx81ServerRuntimeCollector.class);
	private final Collection simpleAttributeTypes = new ArrayList();
    
    protected static final String LT = "<";
    protected static final String GT = ">";
    protected static final String END_LT = "</";
    protected static final String END_GT = "/>";
    
    /**
     * Holds both wrapper and primitive names because MBean metadata reports primitive attributes
     * as int, long or boolean; any type absent here is handled by the later branches of
     * getXMLAttributes.
     */
    public Jmx81ServerRuntimeCollector()
    {
        simpleAttributeTypes.add("java.lang.String");
        simpleAttributeTypes.add("java.lang.Integer");
        simpleAttributeTypes.add("java.lang.Boolean");
        simpleAttributeTypes.add("java.lang.Long");
        simpleAttributeTypes.add("long");
        simpleAttributeTypes.add("int");
        simpleAttributeTypes.add("boolean");
    }
    
    /**
     * Yields a self-closing marker such as <jmx:time-ended time="N"/>, with N the current epoch
     * milliseconds.
     */
    public String getEndTime(String prefix)
    {
    	return LT + prefix + ":time-ended time=\"" + getTimeInMillis() +"\"" + END_GT;
    }
    
    public String getStartTime(String prefix)
    {
    	return LT + prefix + ":time-started time=\"" + getTimeInMillis() +"\"" + END_GT;    	
    }
    
    /**
     * Calendar.getTimeInMillis counts milliseconds since the epoch, so the chosen time zone does
     * not change the result.
     */
    public long getTimeInMillis()
    {
    	Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    	return cal.getTimeInMillis();
    }
    
    public String formatAttribute(String name, String value)
    {
    	// Every pair ends with a space so successive calls can be concatenated straight inside an
    	// opening tag.
    	return XmlHelper.replaceInvalidAttributeName(name) + "=\"" + XmlHelper.replaceInvalidValue(value) + "\" ";
    }
    
    /**
     * For a ServerRuntime bean the result looks like <jmx:time-started time="N"/><ServerRuntime
     * Name="x" ></ServerRuntime><jmx:time-ended time="M"/>. The declared exceptions can escape
     * only from calls outside the attribute loop.
     */
    public String getXMLAttributes(WebLogicMBean bean) throws ReflectionException, MBeanException, AttributeNotFoundException 
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getStartTime("jmx"));
        buffer.append(LT);
        buffer.append(XmlHelper.replaceInvalidElementName(bean.getType()));
        buffer.append(" ");
        
        MBeanInfo info = bean.getMBeanInfo();
        MBeanAttributeInfo[] attrs = info.getAttributes();
        
        if (attrs != null)
        {
            for (int i = 0; i < attrs.length; i++)
            {
                try
                {
                    String name = attrs[i].getName();
                    String type = attrs[i].getType();
                    Object value;
                
                    // Skipped by name before any type test, so this attribute is never read.
                    if (name.equals("ThreadStackDump"))
                    {
                        continue;
                    }
                    
                    // Branch order matters: the name-based skips below are reached only when the
                    // type matched none of the earlier branches. For simple values a read
                    // exception is logged at warn level, and a null value writes nothing.
                    if (simpleAttributeTypes.contains(type))
                    {
                        value = null;
                        try { value = bean.getAttribute(name); }
                        catch(ManagementRuntimeException e) { LOG.warn("unable to update mbean attribute: " + name, e);}
                        catch(Exception e) { LOG.warn("unable to update mbean attribute: " + name, e);}

                        if (value != null)
                        {
                            String s = String.valueOf(value);
                            buffer.append(formatAttribute(name,s));
                        }
                    }
                    else if (type.equals("java.util.Properties"))
                    {
                        // Properties, Date and HealthState reads have no inner guard; an exception
                        // or failed cast reaches the outer catch, which logs at debug and
                        // continues with the next attribute.
                        Properties p = (Properties) bean.getAttribute(name);
                        if (p != null)
                        	buffer.append(formatAttribute(name,MBeanAttributeHelper.getProperties(p)));
                    }
                    else if (type.equals("[Ljava.lang.String;"))
                    {
                        String s[] = (String []) bean.getAttribute(name);
                        // An empty array writes nothing, the same as null; the QName and
                        // MBean-array branches follow the same rule.
                        if (s != null && s.length > 0)
                        	buffer.append(formatAttribute(name,MBeanAttributeHelper.getStrings(s)));
                    }
                    else if (type.equals("java.util.Date"))
                    {
                        Date d = (Date) bean.getAttribute(name);
                        if (d != null)
                        	buffer.append(formatAttribute(name,d.toString()));
                    }
                    else if (type.equals("[Ljavax.xml.namespace.QName;"))
                    {
                        QName q[] = (QName []) bean.getAttribute(name);
                        if (q != null && q.length > 0)
                        	buffer.append(formatAttribute(name,MBeanAttributeHelper.getQNames(q)));
                    }
                    else if (type.equals("weblogic.management.WebLogicObjectName") ||
                            ((type.startsWith("weblogic.management.configuration.") || type.startsWith("weblogic.management.runtime.") || type.startsWith("weblogic.management.descriptors.")) && 
                                    type.endsWith("MBean")))
                    {
                        // References to configuration, runtime or descriptor MBeans are read as
                        // WebLogicObjectName and written as the canonical name; any failure is
                        // logged only when debug is on.
                        try
                        {
                            WebLogicObjectName w = (WebLogicObjectName) bean.getAttribute(name);
                            if (w != null)
                            	buffer.append(formatAttribute(name,w.getCanonicalName()));
                        }
                        catch(ManagementRuntimeException mre) 
                        { 
                            if (LOG.isDebugEnabled()) LOG.debug("unable to retrieve mbean attribute: " + name, mre); 
                        }
                        catch(NullPointerException npe) 
                        { 
                            if (LOG.isDebugEnabled()) LOG.debug("unable to retrieve mbean attribute because it's null: " + name, npe); 
                        }
                        catch(Throwable e) 
                        { 
                            if (LOG.isDebugEnabled()) LOG.debug("unable to retrieve mbean attribute: " + name, e); 
                        }
                    }
                    else if ((type.startsWith("[Lweblogic.management.configuration.") || type.startsWith("[Lweblogic.management.runtime."))
                            && type.endsWith("MBean;"))
                    {
                        // Only configuration and runtime arrays are matched here; other MBean
                        // arrays fall through to the toString fallback unless their name is one of
                        // the skipped ones.
                        WebLogicObjectName[] w = null;
                        
                        try { w = (WebLogicObjectName []) bean.getAttribute(name); } 
                        catch(Exception e) { if (LOG.isDebugEnabled()) LOG.debug("unable to get attribute" + name, e); }
                        
                        if (w != null && w.length > 0)
                        	buffer.append(formatAttribute(name,MBeanAttributeHelper.getWebLogicObjectNames(w)));
                    }
                    else if (type.equals("weblogic.health.HealthState"))
                    {
                        HealthState h = (HealthState) bean.getAttribute(name);
                        if (h != null)
                        	buffer.append(formatAttribute(name,MBeanAttributeHelper.getHealthState(h)));
                    }
                    else if (name.equals("EJBModuleDDEditor") || name.equals("EJBNames") ||name.equals("WebModuleDDEditor"))
                    {
                        continue;
                    }
                    else
                    {
                    	// Fallback for every remaining type: the value's toString is written, and
                    	// any Throwable is swallowed with a debug message that omits the exception
                    	// itself.
                    	Object o = null;
                    	try
                    	{
                    		o = bean.getAttribute(name);
                    		if (o != null)
                    			buffer.append(formatAttribute(name,o.toString()));                                	
                    	}
                    	catch(Throwable e)
                    	{ 
                    		if (LOG.isDebugEnabled())
                    			LOG.debug("Unable to get object string: " + name); 
                    	}
                    }
                }
                // attribute getters may fail with an AssertionError; the attribute is then left out
                catch(AssertionError e) { if (LOG.isDebugEnabled()) LOG.debug(e); }
                catch(Throwable e) { if (LOG.isDebugEnabled()) LOG.debug(e); }
            }
        }
        
        // The opening tag is closed and the end tag follows at once, so the element carries
        // everything in attributes and has no content.
        buffer.append(GT);
        buffer.append(END_LT);
        buffer.append(XmlHelper.replaceInvalidElementName(bean.getType()));
        buffer.append(GT);
        buffer.append(getEndTime("jmx"));
        
        return buffer.toString();        
    }
}
