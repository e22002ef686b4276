/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;
import weblogic.management.descriptors.WebDescriptorMBean;

public interface WebAppComponentMBean extends WebLogicMBean {
    WebDescriptorMBean findOrCreateWebDescriptor();
}
