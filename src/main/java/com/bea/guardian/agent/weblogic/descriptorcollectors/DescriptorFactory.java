/*
 * Maps descriptor type names to collector beans read from descriptor-collectors.xml on the
 * classpath, choosing the WebLogic 8.1 or 9.x variant for the running domain. The first
 * getInstance call builds the single factory, which loads every bean into a name-keyed table. Each
 * later call asks isWls8 about the domain and appends the matching suffix to the type before the
 * lookup. The static MBeanHome can be given through setMBeanHome; otherwise it is fetched from
 * Admin when first needed and then kept.
 */
package com.bea.guardian.agent.weblogic.descriptorcollectors;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

import weblogic.management.Admin;
import weblogic.management.MBeanHome;
import weblogic.management.configuration.DomainMBean;

public class DescriptorFactory
{
    private static String DESCRIPTOR_COLLECTORS_FILE = "descriptor-collectors.xml";
    private static final String WEBLOGIC_8_TYPE = "8";
    private static DescriptorFactory descFactory;
    private static final Log LOG = LogFactory.getLog(DescriptorFactory.class);
    private Map descriptorCollectors;
    private static MBeanHome home;

    private DescriptorFactory() throws ServletException
    {
        initCollectors();
    }

    public static void setMBeanHome(MBeanHome home)
    {
        DescriptorFactory.home = home;
    }

    public static IDescriptorCollector getInstance(String descriptorType) throws ServletException
    {

        // The factory is created lazily and then reused, so the bean file is read once. The
        // WebLogic version is still checked on every call.
        if (descFactory == null)
        {
            descFactory = new DescriptorFactory();
        }
        if (isWls8())
        {
            return descFactory.get81Collector(descriptorType);
        }
        else
        {
            return descFactory.get9xCollector(descriptorType);
        }

    }

    private static boolean isWls8()
    {
        boolean isWls8 = false;
        if (home == null)
        {
            home = Admin.getInstance().getMBeanHome();
        }
        DomainMBean domain = home.getActiveDomain();
        if (domain != null)
        {
            String version = domain.getConfigurationVersion();
            if ((version != null) && (version.startsWith(WEBLOGIC_8_TYPE)))
            {
                isWls8 = true;
            }
        }
        return isWls8;
    }

    private IDescriptorCollector get81Collector(String type)
    {
        // A key that already ends in "81" is looked up as given, so "jdbc81" and "jdbc" both reach
        // the "jdbc81" bean. A key with no bean gives null.
        if (type.endsWith("81"))
        {
            return (IDescriptorCollector) descriptorCollectors.get(type);
        }
        return (IDescriptorCollector) descriptorCollectors.get(type + "81");
    }

    private IDescriptorCollector get9xCollector(String type)
    {
        return (IDescriptorCollector) descriptorCollectors.get(type + "9x");
    }

    private void initCollectors() throws ServletException
    {
        ListableBeanFactory factory = new XmlBeanFactory(new ClassPathResource(DESCRIPTOR_COLLECTORS_FILE));
        String[] beans = BeanFactoryUtils.beanNamesIncludingAncestors(factory);
        descriptorCollectors = new Hashtable();
        for (int i = 0; i < beans.length; i++)
        {
            LOG.debug("added " + beans[i] + " added to the list");
            descriptorCollectors.put(beans[i], factory.getBean(beans[i]));
        }

    }

}
