package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.XmlHelper;

import java.util.Set;

import weblogic.management.Admin;
import weblogic.management.MBeanHome;

/**
 * Access to this server's MBean home.
 */
public class JmxHelper {

    public MBeanHome getHome() {
        // Not cached: every call, including each getMBean, asks Admin again.
        return Admin.getInstance().getMBeanHome();
    }

    /**
     * @return the MBeans of the given type in this server's home
     */
    public Set getMBean(String type) {
        return getHome().getMBeansByType(type);
    }

    /**
     * Formats name="value" with a trailing space, as the JMX collectors write attributes.
     */
    public static String formatAttribute(String name, String value) {
        // Name and value both go through XmlHelper, so any pair yields a legal attribute; the
        // trailing space lets attributes be concatenated.
        return XmlHelper.replaceInvalidAttributeName(name) + "=\""
                + XmlHelper.replaceInvalidValue(value) + "\" ";
    }
}
