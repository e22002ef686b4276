/*
 * Management interface of JEEDeploymentDescriptorsRuntime. It exposes each descriptor set twice:
 * as a retrieve operation and as a read-only attribute through a get method. In the shown
 * implementation, each get method delegates to its retrieve counterpart.
 */
package oracle.sysman.guardian.collectors;

public interface JEEDeploymentDescriptorsRuntimeMBean

  {
  
    public String retrieveJ2EEApplicationDeploymentDescriptors() throws CollectionException;

    public String retrieveEJBModuleDeploymentDescriptors() throws CollectionException;

    public String retrieveWebModuleDeploymentDescriptors() throws CollectionException;
  
    public String getJ2EEApplicationDeploymentDescriptors() throws CollectionException;

    public String getEJBModuleDeploymentDescriptors() throws CollectionException;
    
    public String getWebModuleDeploymentDescriptors() throws CollectionException;

  }
