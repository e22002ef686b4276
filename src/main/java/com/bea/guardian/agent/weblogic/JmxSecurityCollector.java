/*
 * Reads the default security realm of the active domain through an MBeanHome and renders it as one
 * XML-style element string. Callers first register provider categories with addType, which keeps
 * only the eight names declared below in a set. getSecurityConfiguration then walks from the
 * domain to its security configuration to the default realm. getRealm writes the realm's boolean
 * flags as attributes of an opening Realm tag. For each registered category, or for every category
 * once "All" is added, it appends that kind of provider as self-closing child elements. LDAP
 * authenticators and default identity asserters get extra attributes, and each of those reads is
 * guarded on its own so a failing or missing getter drops only that attribute.
 */
package com.bea.guardian.agent.weblogic;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.MBeanHome;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.SecurityConfigurationMBean;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.security.providers.authentication.DefaultIdentityAsserterMBean;
import weblogic.security.providers.authentication.LDAPAuthenticatorMBean;

/**
 * Collects the attributes of the default security realm and its providers
 * over JMX as an xml encoded string.
 */

public class JmxSecurityCollector {
    
    /**
     * Shared logger: failed realm and provider attribute reads go to warn or debug, and remote
     * failures in getSecurityConfiguration go to error.
     */
    private final static Log LOG = LogFactory.getLog(JmxSecurityCollector.class);
	
    /**
     * "All" selects every provider category in getRealm but is never written as an element name
     * itself.
     */
    public final static String SECURITY_REALM_ALL = "All";
    /**
     * Doubles as the tag name of the outer element; adding it with addType selects no provider
     * category, so the output matches a collector with no types at all.
     */
    public final static String SECURITY_REALM = "Realm";
    /**
     * The six provider constants from here down serve both as addType selectors and as the element
     * names written for each provider of that kind.
     */
    public final static String SECURITY_REALM_ADJUDICATOR = "Adjudicator";
    public final static String SECURITY_REALM_AUDITOR = "Auditor";
    public final static String SECURITY_REALM_AUTH_PROVIDER = "AuthenticationProvider";
    public final static String SECURITY_REALM_AUTHORIZER = "Authorizer";
    public final static String SECURITY_REALM_CRED_MAPPER = "CredentialMapper";
    public final static String SECURITY_REALM_ROLE_MAPPER = "RoleMapper";
	
    //ProviderMBean and RealmMBean attribute names
    private final static String PROVIDERCLASSNAME = "ProviderClassName";
    private final static String PROVIDERVERSION = "Version";
    /**
     * Attribute names written into the Realm element, each paired with one RealmMBean boolean
     * getter in getRealm.
     */
    private final static String DEFAULTREALM = "DefaultRealm";
    private final static String DEPLOYCREDENTIALMAPPINGIGNORED = "DeployCredentialMappingIgnored";
    private final static String DEPLOYPOLICYIGNORED = "DeployPolicyIgnored";
    private final static String DEPLOYROLEIGNORED = "DeployRoleIgnored";
    private final static String ENABLEWEBLOGICPRINCIPALVALIDATORCACHE = "EnableWebLogicPrincipalValidatorCache";
    private final static String FULLYDELEGATEAUTHORIZATION = "FullyDelegateAuthorization";
    private final static String USEDEPRECATEDWEBRESOURCE = "UseDeprecatedWebResource";
    
    /**
     * Source of the active domain, queried again on every getSecurityConfiguration call, so each
     * result reflects the domain at that moment; it must be non-null because it is used without a
     * check.
     */
    private MBeanHome home;
    /**
     * Raw set of selected category names; it is filled only through addType, so it holds just
     * strings that pass isSecurityRealm, and adding the same name twice has no further effect.
     */
    private Set types;

    /**
     * Creates a collector for the given MBeanHome.
     * 
     * @param  home  the MBeanHome to retrieve MBean attributes from.
     */
    public JmxSecurityCollector(MBeanHome home) {
        this.home = home;
        // Starts empty, so a fresh collector writes only the realm attributes and no provider
        // elements until addType is called.
        this.types = new HashSet();
    }

    /**
     * Specify a given type to collect using the add type method.
     * 
     * @param  type  type to add, valid values please reference <code>JmxSecurityCollector.SECURITY_REALM_ALL</code>
     *               through <code>JmxSecurityCollector.SECURITY_REALM_ROLE_MAPPER</code>.
     */    
    public void addType(String type) {
        // Unknown names are dropped silently, e.g. addType("Auditors") leaves the set unchanged; a
        // null type throws NullPointerException inside isSecurityRealm.
        if (isSecurityRealm(type)) {
            types.add(type);
        }
    }

    /**
     * Validates if the supplied parameter is a valid type from the available <code>JmxSecurityCollector</code> constants.
     * 
     * @param  type  the type to test for validation.
     * 
     * @return <code>true</code> if valid, <code>false</code> otherwise.
     */    
    public boolean isSecurityRealm(String type) {
        boolean isSecurityRealm = false;
	    // Exact, case-sensitive match against the eight constants, so "auditor" is rejected;
	    // equals is called on the argument, so null throws rather than returning false.
	    if (type.equals(SECURITY_REALM_ALL) || 
	        type.equals(SECURITY_REALM) ||
	        type.equals(SECURITY_REALM_ADJUDICATOR) ||
	        type.equals(SECURITY_REALM_AUDITOR) || 
	        type.equals(SECURITY_REALM_AUTH_PROVIDER) ||	    
	        type.equals(SECURITY_REALM_AUTHORIZER) ||
	        type.equals(SECURITY_REALM_CRED_MAPPER) ||
	        type.equals(SECURITY_REALM_ROLE_MAPPER)) {
	        isSecurityRealm = true;
	    }
	    return isSecurityRealm;
    }
    
    /**
     * Builds the NVP formatted attribute list from the default RealmMBean of the SecurityConfigurationMBean.
     * 
     * @return xml encoded string containing the RealmMBean attributes and the providers of the added types.
     */
    public String getSecurityConfiguration() {
        // Runs outside the try block, so a RemoteRuntimeException from getActiveDomain reaches the
        // caller instead of being logged.
        DomainMBean domain = home.getActiveDomain();
        // Stays empty when the security configuration or realm lookup fails remotely, which is
        // what the caller then receives.
        String value = "";
        try {
            SecurityConfigurationMBean security = domain.getSecurityConfiguration();
            RealmMBean realm = security.findDefaultRealm();
            value = getRealm(realm);
        } catch (RemoteRuntimeException rre) {
            // Only RemoteRuntimeException is caught here; any other exception from getRealm
            // propagates to the caller.
            LOG.error(rre.getMessage(), rre);
        }
        return value;
    }

    private String getRealm(RealmMBean realm) {
        // Output shape, e.g. with types {Auditor} and one auditor: "<Realm " + realm attributes +
        // "><Auditor " + provider attributes + "/></Realm>"; the text of each attribute comes from
        // JmxHelper.formatAttribute.
        StringBuffer buffer = new StringBuffer("");
        buffer.append("<");
        buffer.append(JmxSecurityCollector.SECURITY_REALM);
        // Separates the tag name from the first attribute; any spacing between attributes comes
        // from JmxHelper.formatAttribute.
        buffer.append(" ");
        
        //start of RealmMBean
        //****************************************************************************************
        try {
            // Each flag sits in its own try so a getter missing at runtime (NoSuchMethodError) or
            // one that throws drops only that attribute while the rest are still written;
            // Boolean.toString yields "true" or "false".
            buffer.append(createAttribute(DEFAULTREALM, Boolean.toString(realm.isDefaultRealm())));            
        } catch (NoSuchMethodError nsme) {
            LOG.warn("NoSuchMethodError", nsme);
        } catch (Exception e) {
            LOG.warn(e);
        }
        try {
            buffer.append(createAttribute(DEPLOYCREDENTIALMAPPINGIGNORED, Boolean.toString(realm.isDeployCredentialMappingIgnored())));
        } catch (NoSuchMethodError nsme) {
            LOG.warn("NoSuchMethodError", nsme);
        } catch (Exception e) {
            LOG.warn(e);
        }
        try {
            buffer.append(createAttribute(DEPLOYPOLICYIGNORED, Boolean.toString(realm.isDeployPolicyIgnored())));
        } catch (NoSuchMethodError nsme) {
            LOG.warn("NoSuchMethodError", nsme);
        } catch (Exception e) {
            LOG.warn(e);
        }
        try {
            buffer.append(createAttribute(DEPLOYROLEIGNORED, Boolean.toString(realm.isDeployRoleIgnored())));
        } catch (NoSuchMethodError nsme) {
            LOG.warn("NoSuchMethodError", nsme);
        } catch (Exception e) {
            LOG.warn(e);
        }
        try {
            buffer.append(createAttribute(ENABLEWEBLOGICPRINCIPALVALIDATORCACHE, Boolean.toString(realm.isEnableWebLogicPrincipalValidatorCache())));
        } catch (NoSuchMethodError nsme) {
            LOG.warn("NoSuchMethodError", nsme);
        } catch (Exception e) {
            LOG.warn(e);
        }
        try {
            buffer.append(createAttribute(FULLYDELEGATEAUTHORIZATION, Boolean.toString(realm.isFullyDelegateAuthorization())));
        } catch (NoSuchMethodError nsme) {
            LOG.warn("NoSuchMethodError", nsme);
        } catch (Exception e) {
            LOG.warn(e);
        }
        //****************************************************************************************
        //end of RealmMBean
        
        buffer.append(">");
        // Categories are appended in this fixed order (adjudicator, auditors, authentication
        // providers, authorizers, credential mappers, role mappers) whatever order addType was
        // called in; these getters are unguarded, so an exception here leaves getRealm and reaches
        // getSecurityConfiguration.
        if (this.types.contains(JmxSecurityCollector.SECURITY_REALM_ALL) ||
            this.types.contains(JmxSecurityCollector.SECURITY_REALM_ADJUDICATOR)) {
            //Adjudicator
        	buffer.append(getProvider(JmxSecurityCollector.SECURITY_REALM_ADJUDICATOR, realm.getAdjudicator()));
        }
        
        // Each auditor in the returned array becomes its own Auditor element, via the array
        // overload of getProvider.
        if (this.types.contains(JmxSecurityCollector.SECURITY_REALM_ALL) ||
            this.types.contains(JmxSecurityCollector.SECURITY_REALM_AUDITOR)) {
            //Auditor
            buffer.append(getProvider(JmxSecurityCollector.SECURITY_REALM_AUDITOR, realm.getAuditors()));
        }             
        if (this.types.contains(JmxSecurityCollector.SECURITY_REALM_ALL) ||
            this.types.contains(JmxSecurityCollector.SECURITY_REALM_AUTH_PROVIDER)) {
            //AuthenticationProvider
        	buffer.append(getProvider(JmxSecurityCollector.SECURITY_REALM_AUTH_PROVIDER, realm.getAuthenticationProviders()));
        }
        if (this.types.contains(JmxSecurityCollector.SECURITY_REALM_ALL) ||
            this.types.contains(JmxSecurityCollector.SECURITY_REALM_AUTHORIZER)) {
            //Authorizer
        	buffer.append(getProvider(JmxSecurityCollector.SECURITY_REALM_AUTHORIZER, realm.getAuthorizers()));
        }
        if (this.types.contains(JmxSecurityCollector.SECURITY_REALM_ALL) ||
            this.types.contains(JmxSecurityCollector.SECURITY_REALM_CRED_MAPPER)) {
            //CredentialMapper
        	buffer.append(getProvider(JmxSecurityCollector.SECURITY_REALM_CRED_MAPPER, realm.getCredentialMappers()));
        }
        if (this.types.contains(JmxSecurityCollector.SECURITY_REALM_ALL) ||
            this.types.contains(JmxSecurityCollector.SECURITY_REALM_ROLE_MAPPER)) {
            //RoleMapper
        	buffer.append(getProvider(JmxSecurityCollector.SECURITY_REALM_ROLE_MAPPER, realm.getRoleMappers()));
        }
        // The closing tag is always written, even with no provider selected, giving e.g. "<Realm
        // ...></Realm>".
        buffer.append("</");
        buffer.append(JmxSecurityCollector.SECURITY_REALM);
        buffer.append(">");
        return buffer.toString();
    }
    
    /**
     * Null becomes an empty value so the attribute is still emitted under its name; any other
     * object is rendered with toString, e.g. an Integer 3 gives "3", and a provider MBean gives
     * its own string form.
     */
    private String createAttribute(String attrName, Object value) {
        if (value != null) {
        	return JmxHelper.formatAttribute(attrName, value.toString());
        } else {
        	return JmxHelper.formatAttribute(attrName, "");
        }	
    }
    
    //concatenates the element of every provider in the array.
    private String getProvider(String name, ProviderMBean provider[]) {
    	// Both a null and an empty array produce "", the latter because the loop never runs.
    	if (provider != null) {
    		StringBuffer buffer = new StringBuffer();
    		for (int i=0; i<provider.length; i++) {
    			// Delegates to the single-provider overload, so null entries in the array add
    			// nothing.
    			buffer.append(getProvider(name, provider[i]));
    		}
    		return buffer.toString();
    	} else {
    		return "";
    	}
    }
    
    /**
     * Writes one self-closing element named after the category: type-specific attributes first,
     * then provider class name, version and ObjectName.
     */
    private String getProvider(String name, ProviderMBean provider) {
    	if (provider != null) {
	        StringBuffer buffer = new StringBuffer("<");
	        buffer.append(name);
	        buffer.append(" ");
	        // Checked before DefaultIdentityAsserterMBean, so a provider implementing both
	        // interfaces gets only the LDAP attributes; any other provider type gets only the
	        // three common attributes.
	        if(provider instanceof LDAPAuthenticatorMBean) {
	        	LDAPAuthenticatorMBean ldap = (LDAPAuthenticatorMBean)provider;
	        	// The guard keeps the string concatenation from running when info logging is off.
	        	if(LOG.isInfoEnabled()) {
		        	LOG.info("ActiveDirectoryAuthenticatorMBean: " + ldap.toString());
		        }	        	
	            try {
	            	// Same per-attribute guarding as the realm flags: a missing getter logs at
	            	// debug only when enabled, and any other exception logs a warning while the
	            	// element is still completed.
	            	buffer.append(createAttribute("AllGroupsFilter", ldap.getAllGroupsFilter()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("AllGroupsFilter does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e.getMessage());
	            }
	            try {
	            	buffer.append(createAttribute("AllUsersFilter", ldap.getAllUsersFilter()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getAllUsersFilter does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e.getMessage());
	            }
	            try {
	            	buffer.append(createAttribute("Description", ldap.getDescription()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getDescription does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e.getMessage());
	            }
	            try {
	            	buffer.append(createAttribute("DynamicGroupNameAttribute", ldap.getDynamicGroupNameAttribute()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getDynamicGroupNameAttribute does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e.getMessage());
	            }
	            try {
	            	buffer.append(createAttribute("DynamicGroupObjectClass", ldap.getDynamicGroupObjectClass()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getDynamicGroupObjectClass does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e.getMessage());
	            }
	            try {
	            	buffer.append(createAttribute("DynamicMemberURLAttribute", ldap.getDynamicMemberURLAttribute()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getDynamicMemberURLAttribute does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("GroupBaseDN", ldap.getGroupBaseDN()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getGroupBaseDN does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("GroupFromNameFilter", ldap.getGroupFromNameFilter()));
	            } catch(NoSuchMethodError nsme) {
	            	if(LOG.isDebugEnabled()) {
	            		LOG.debug("getGroupFromNameFilter does not exist.");	
	            	}	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("GroupMembershipSearching", ldap.getGroupMembershipSearching()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getGroupMembershipSearching does not exist.");
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("GroupSearchScope", ldap.getGroupSearchScope()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getGroupSearchScope does not exist.");
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("IgnoreDuplicateMembership", ldap.getIgnoreDuplicateMembership()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getIgnoreDuplicateMembership does not exist.");            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("MaxGroupMembershipSearchLevel", ldap.getMaxGroupMembershipSearchLevel()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getMaxGroupMembershipSearchLevel does not exist.");
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("StaticGroupDNsfromMemberDNFilter", ldap.getStaticGroupDNsfromMemberDNFilter()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getStaticGroupDNsfromMemberDNFilter does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("StaticGroupNameAttribute", ldap.getStaticGroupNameAttribute()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getStaticGroupNameAttribute does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("StaticGroupObjectClass", ldap.getStaticGroupObjectClass()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getStaticGroupObjectClass does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("StaticMemberDNAttribute", ldap.getStaticMemberDNAttribute()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getStaticMemberDNAttribute does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserBaseDN", ldap.getUserBaseDN()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserBaseDN does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserDynamicGroupDNAttribute", ldap.getUserDynamicGroupDNAttribute()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserDynamicGroupDNAttribute does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UseRetrievedUserNameAsPrincipal", ldap.getUseRetrievedUserNameAsPrincipal()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUseRetrievedUserNameAsPrincipal does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserFromNameFilter", ldap.getUserFromNameFilter()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserFromNameFilter does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserNameAttribute", ldap.getUserNameAttribute()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserNameAttribute does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserObjectClass", ldap.getUserObjectClass()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserObjectClass does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserSearchScope", ldap.getUserSearchScope()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserSearchScope does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }	            	            	            
	        } else if(provider instanceof DefaultIdentityAsserterMBean) {
	        	// Array-valued asserter attributes are flattened into one comma-joined value each
	        	// by getArraysAsAttributes.
	        	DefaultIdentityAsserterMBean idassert = (DefaultIdentityAsserterMBean)provider;
	            try {
	            	buffer.append(getArraysAsAttributes("ActiveTypes", idassert.getActiveTypes()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getActiveTypes does not exist.");
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	// The getter's boolean is turned into "true" or "false" before it reaches
	            	// createAttribute.
	            	buffer.append(createAttribute("Base64DecodingRequired", Boolean.toString(idassert.getBase64DecodingRequired())));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getBase64DecodingRequired does not exist.");            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("DefaultUserNameMapperAttributeDelimiter", idassert.getDefaultUserNameMapperAttributeDelimiter()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getDefaultUserNameMapperAttributeDelimiter does not exist.");
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("DefaultUserNameMapperAttributeType", idassert.getDefaultUserNameMapperAttributeType()));
	            } catch (NoSuchMethodError nsme) {
	            	LOG.debug("getDefaultUserNameMapperAttributeType does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(getArraysAsAttributes("SupportedTypes", idassert.getSupportedTypes()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getSupportedTypes does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(createAttribute("UserNameMapperClassName", idassert.getUserNameMapperClassName()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getUserNameMapperClassName does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	            try {
	            	buffer.append(getArraysAsAttributes("TrustedClientPrincipals", idassert.getTrustedClientPrincipals()));
	            } catch(NoSuchMethodError nsme) {
	            	LOG.debug("getTrustedClientPrincipals does not exist.");	            	
	            } catch(Exception e) {
	            	LOG.warn(e);
	            }
	        }	        
	        //ProviderMBean attributes.
	        buffer.append(createAttribute(PROVIDERCLASSNAME, provider.getProviderClassName()));
	        // These common attributes are read without a try, so an exception here leaves
	        // getProvider and aborts the whole getRealm call.
	        buffer.append(createAttribute(PROVIDERVERSION, provider.getVersion()));
	        // The provider object is passed as-is, so the ObjectName value is whatever its
	        // toString returns.
	        buffer.append(createAttribute("ObjectName", provider));
	        // Self-closing, so a provider element never has child elements.
	        buffer.append("/>");
	        return buffer.toString();
    	} else {
    		// A null provider contributes nothing to the realm element.
    		return "";
    	}
    }
    
    /**
     * Joins with "," and no spaces, e.g. {"A","B","C"} gives "A,B,C"; a null or empty array yields
     * an empty value with the attribute still present, and a null entry is appended as "null".
     */
    private String getArraysAsAttributes(String name, String[] array) {
        StringBuffer buff = new StringBuffer("");
        if(array != null) {
        	for(int i=0; i<array.length; i++) {
	            buff.append(array[i]);
	            // Puts a comma only between entries, never after the last one.
	            if(i != array.length-1) {
	            	buff.append(",");
	            }
            }
        }
        return createAttribute(name, buff.toString());
    }        
}
