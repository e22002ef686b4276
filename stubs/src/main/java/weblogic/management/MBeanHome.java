/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import weblogic.management.configuration.DomainMBean;

public interface MBeanHome {
    /** A new mutable set of views of the com.bea MBeans of that Type. */
    Set getMBeansByType(String type);

    WebLogicMBean getMBean(ObjectName name);

    DomainMBean getActiveDomain();

    MBeanServer getMBeanServer();
}
