package com.bea.guardian.agent.weblogic.descriptorcollectors;

import weblogic.management.MBeanHome;

/**
 * Collects the deployment descriptors of one kind of module from a server's MBeans.
 */
public interface IDescriptorCollector
{
    public void setMBeanHome(MBeanHome home);

    /**
     * Call setMBeanHome before connect, and disconnect after getDescriptorContents.
     */
    public void connect() throws Exception;

    public String getDescriptorContents() throws Exception;

    public void disconnect() throws Exception;
}
