/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;

public interface DefaultIdentityAsserterMBean extends ProviderMBean {
    String[] getActiveTypes();

    boolean getBase64DecodingRequired();

    String getDefaultUserNameMapperAttributeDelimiter();

    String getDefaultUserNameMapperAttributeType();

    String[] getSupportedTypes();

    String getUserNameMapperClassName();

    String[] getTrustedClientPrincipals();
}
