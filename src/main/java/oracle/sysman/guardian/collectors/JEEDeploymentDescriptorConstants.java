/*
 * Shared names: ObjectName patterns for applications, EJB modules and web modules, the JNDI name
 * of the management EJB home, and the descriptor attribute.
 */
package oracle.sysman.guardian.collectors;

public interface JEEDeploymentDescriptorConstants

  {
  
    String J2EEAPPLICATION_OBJECT_NAME = "*:j2eeType=J2EEApplication,*";
    String EJBMODULE_OBJECT_NAME = "*:j2eeType=EJBModule,*";
    String WEBMODULE_OBJECT_NAME = "*:j2eeType=WebModule,*";
    String MEJB_NAME = "ejb.mgmt.MEJB";
    String DEPLOYMENT_DESCRIPTOR = "deploymentDescriptor";

  }
