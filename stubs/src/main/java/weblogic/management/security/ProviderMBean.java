/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management.security;

public interface ProviderMBean {
    String getProviderClassName();

    String getVersion();
}
