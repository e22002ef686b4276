/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management.security;

public interface RealmMBean {
    boolean isDefaultRealm();

    boolean isDeployCredentialMappingIgnored();

    boolean isDeployPolicyIgnored();

    boolean isDeployRoleIgnored();

    boolean isEnableWebLogicPrincipalValidatorCache();

    boolean isFullyDelegateAuthorization();

    ProviderMBean getAdjudicator();

    ProviderMBean[] getAuditors();

    ProviderMBean[] getAuthenticationProviders();

    ProviderMBean[] getAuthorizers();

    ProviderMBean[] getCredentialMappers();

    ProviderMBean[] getRoleMappers();
}
