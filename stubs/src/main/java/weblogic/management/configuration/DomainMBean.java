/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;

public interface DomainMBean extends WebLogicMBean {
    String getConfigurationVersion();

    ServerMBean[] getServers();

    SecurityConfigurationMBean getSecurityConfiguration();
}
