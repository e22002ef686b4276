package com.bea.guardian.agent.weblogic;

import java.io.IOException;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

/**
 * What JmxCollector asks of a JMX collector: collect the MBeans the request model names (MBean
 * type to the set of attribute names wanted; an empty model means all), then render them.
 */
public interface JmxCollectorType {

    /**
     * JmxCollector calls this first, then getXMLTree once on the same instance.
     */
    public void collectMBeans(Map mBeanReqModel)
        throws MalformedObjectNameException, AttributeNotFoundException,
        InstanceNotFoundException, MBeanException, ReflectionException,
        IOException;

    /**
     * Renders what collectMBeans gathered as XML text; JmxCollector encodes it with ENCODE_STR.
     */
    public String getXMLTree() throws AttributeNotFoundException,
            InstanceNotFoundException, MBeanException, ReflectionException,
            IOException, IntrospectionException, MalformedObjectNameException;
}
