/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ServerRuntimeMBean extends WebLogicMBean {
    boolean isAdminServer();
}
