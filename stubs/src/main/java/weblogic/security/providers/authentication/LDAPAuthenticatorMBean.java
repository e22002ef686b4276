/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;

/**
 * Every getter here returns Object, unlike WebLogic, whose interface gives typed String, int or
 * boolean values.
 */
public interface LDAPAuthenticatorMBean extends ProviderMBean {
    Object getAllGroupsFilter();

    Object getAllUsersFilter();

    Object getDescription();

    Object getDynamicGroupNameAttribute();

    Object getDynamicGroupObjectClass();

    Object getDynamicMemberURLAttribute();

    Object getGroupBaseDN();

    Object getGroupFromNameFilter();

    Object getGroupMembershipSearching();

    Object getGroupSearchScope();

    Object getIgnoreDuplicateMembership();

    Object getMaxGroupMembershipSearchLevel();

    Object getStaticGroupDNsfromMemberDNFilter();

    Object getStaticGroupNameAttribute();

    Object getStaticGroupObjectClass();

    Object getStaticMemberDNAttribute();

    Object getUserBaseDN();

    Object getUserDynamicGroupDNAttribute();

    Object getUseRetrievedUserNameAsPrincipal();

    Object getUserFromNameFilter();

    Object getUserNameAttribute();

    Object getUserObjectClass();

    Object getUserSearchScope();
}
