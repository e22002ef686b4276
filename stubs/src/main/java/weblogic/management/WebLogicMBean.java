/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

public interface WebLogicMBean {
    Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException;

    String getName();

    String getType();

    MBeanInfo getMBeanInfo();
}
