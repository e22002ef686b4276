/*
 * Call setType and setMBeanHome, then connect, which takes the home's MBean server;
 * getDescriptorContents needs that server and disconnect drops it. The query matches the given
 * j2eeType in every domain, and each match that has a deploymentDescriptor attribute adds one
 * element, so no match or no descriptor gives an empty string.
 */
package com.bea.guardian.agent.weblogic.descriptorcollectors;

import com.bea.guardian.agent.XmlHelper;

import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.MBeanHome;

/**
 * Collects the deployment descriptors of the JSR-77 modules of one type (J2EEApplication,
 * EJBModule, WebModule): one dd:descriptor element per module, holding the descriptor without
 * its XML declaration and DOCTYPE, which go escaped into attributes.
 */
public class ModuleDescriptorCollector implements IDescriptorCollector
{
    private static final Log LOG = LogFactory.getLog(ModuleDescriptorCollector.class);
    private static final String DEPLOYMENT_DESCRIPTOR = "deploymentDescriptor";

    private String type;
    private MBeanHome home;
    private MBeanServer server;

    public void setType(String type)
    {
        this.type = type;
    }

    public void setMBeanHome(MBeanHome home)
    {
        this.home = home;
    }

    public void connect()
    {
        server = home.getMBeanServer();
    }

    public String getDescriptorContents() throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        // For type WebModule the pattern is *:j2eeType=WebModule,* so the domain and the other key
        // properties may be anything.
        Set names = server.queryNames(new ObjectName("*:j2eeType=" + type + ",*"), null);
        for (Iterator it = names.iterator(); it.hasNext();)
        {
            ObjectName name = (ObjectName) it.next();
            String descriptor = null;
            try
            {
                descriptor = (String) server.getAttribute(name, DEPLOYMENT_DESCRIPTOR);
            }
            catch (AttributeNotFoundException e)
            {
                // A module without the attribute is logged at debug level and skipped, as is one
                // whose attribute value is null below.
                LOG.debug(name + " has no deployment descriptor");
            }
            if (descriptor != null)
            {
                String content = DescriptorCollectorHelper.removeDocTypeDeclaration(
                    DescriptorCollectorHelper.removeXmlDeclaration(descriptor));
                // The name attribute comes from the name key property; String.valueOf turns a
                // missing key into the text null rather than failing.
                buffer.append("<dd:descriptor type=\"" + type + "\" name=\""
                    + XmlHelper.replaceInvalidValue(String.valueOf(name.getKeyProperty("name")))
                    + "\" xmlDeclaration=\"" + DescriptorCollectorHelper.getXmlDeclaration(descriptor)
                    + "\" docType=\"" + DescriptorCollectorHelper.getDocType(descriptor) + "\">");
                buffer.append(DescriptorCollectorUtil.verifyDescriptor(content));
                buffer.append("</dd:descriptor>");
            }
        }
        return buffer.toString();
    }

    public void disconnect()
    {
        // After this, getDescriptorContents fails until connect is called again.
        server = null;
    }
}
