/*
 * Collects deployment descriptors of J2EE applications, EJB modules and web modules through the
 * J2EE Management EJB. Each retrieve method queries the ObjectNames matching a j2eeType pattern
 * and reads each one's deploymentDescriptor attribute. It wraps each cleaned-up descriptor in an
 * element under a root element for that kind, and names with a null descriptor are left out. The
 * Management bean is created once from its home in JNDI and reused by later calls. Any failure
 * reaches the caller as a CollectionException, and each get method is an alias of a retrieve
 * method.
 */
package oracle.sysman.guardian.collectors;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.CreateException;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JEEDeploymentDescriptorsRuntime implements JEEDeploymentDescriptorsRuntimeMBean,
                                                        JEEDeploymentDescriptorConstants


  {
  
    /**
     * Management bean created on first use and reused by every later query; it is null until then.
     */
    private Management management = null;
  
    public JEEDeploymentDescriptorsRuntime()

      {
      
      }

    /**
     * Looks up the home under MEJB_NAME and creates the bean only while none is cached. If the
     * lookup or create fails, nothing is cached and the next call tries again.
     */
    protected Management getMEJBManagement() throws NamingException,
                                                   CreateException,
                                                   RemoteException

      {
      
        if (management == null)

          {

            Context context = getInitialContext();
          
            ManagementHome home =
              (ManagementHome) context.lookup(MEJB_NAME);

            management = home.create();

          }

        return management;

      }
  
    /**
     * Returns a new context on each call; getMEJBManagement calls it only while no bean is cached.
     */
    protected Context getInitialContext() throws NamingException

      {
        return new InitialContext();
      }
  
    /**
     * Returns the names matching pattern, since a null query selects every match. For example,
     * *:j2eeType=EJBModule,* matches EJBModule objects in any domain, whatever their other key
     * properties.
     */
    protected Set<ObjectName> query(String pattern) throws RemoteException,
                                                           NamingException,
                                                           CreateException,
                                                           MalformedObjectNameException,
                                                           NullPointerException

      {

        return getMEJBManagement().queryNames(new ObjectName(pattern), null);

      }
  
    protected String getDeploymentDescriptor(ObjectName name) 
                                  throws AttributeNotFoundException,
                                         InstanceNotFoundException,
                                         MBeanException,
                                         ReflectionException,
                                         RemoteException,
                                         NamingException,
                                         CreateException

      {
      
        // A descriptor that is not a String makes this cast throw ClassCastException, which the
        // retrieve methods wrap in a CollectionException.
        return (String)getMEJBManagement().getAttribute(name, DEPLOYMENT_DESCRIPTOR);
          
        }
  
    /**
     * A failure on any single module discards the whole result and surfaces as a
     * CollectionException.
     */
    public String retrieveEJBModuleDeploymentDescriptors() throws CollectionException
  
      {
      
        try

          {

            Set<ObjectName> names = query(EJBMODULE_OBJECT_NAME);

            return buildXMLFormattedEJBModuleDeploymentDescriptors(names);
          
          }

        catch (Exception e)

          {

            throw new CollectionException(e);

          }

      }
  
    /**
     * Wraps each non-null descriptor, after XmlUtil.cleanup, in EJBModuleDescriptor inside
     * EJBModuleDescriptors, with no separators, in the set's iteration order. No matches give
     * <EJBModuleDescriptors></EJBModuleDescriptors>.
     */
    private String buildXMLFormattedEJBModuleDeploymentDescriptors(Set<ObjectName> names) 
                                                        throws AttributeNotFoundException,
                                                               InstanceNotFoundException,
                                                               MBeanException,
                                                               ReflectionException,
                                                               RemoteException,
                                                               NamingException,
                                                               CreateException

      {

        StringBuilder builder = new StringBuilder();
  
        builder.append("<EJBModuleDescriptors>");
  
        for (ObjectName name : names)
  
          {
  
            name.getKeyProperty("name");
          
            String deploymentDescriptor = getDeploymentDescriptor(name);

            // Modules without a descriptor are skipped rather than written as empty elements.
            if (deploymentDescriptor != null)

              {

                builder.append("<EJBModuleDescriptor>");
                builder.append(XmlUtil.cleanup(deploymentDescriptor));
                builder.append("</EJBModuleDescriptor>");
                
              }

          }

        builder.append("</EJBModuleDescriptors>");
  
        return builder.toString();

      }
  
    /**
     * Follows the same flow as retrieveEJBModuleDeploymentDescriptors, applied to J2EEApplication
     * objects.
     */
    public String retrieveJ2EEApplicationDeploymentDescriptors() throws CollectionException
  
      {
      
        try

          {

            Set<ObjectName> names = query(J2EEAPPLICATION_OBJECT_NAME);

            return buildXMLFormattedApplicationDeploymentDescriptors(names);
          
          }

        catch (Exception e)

          {

            throw new CollectionException(e);

          }

      }
  
    /**
     * Uses the same layout as the EJB module builder, with ApplicationDescriptors and
     * ApplicationDescriptor elements.
     */
    private String buildXMLFormattedApplicationDeploymentDescriptors(Set<ObjectName> names) 
                                                          throws AttributeNotFoundException,
                                                                 InstanceNotFoundException,
                                                                 MBeanException,
                                                                 ReflectionException,
                                                                 RemoteException,
                                                                 NamingException,
                                                                 CreateException

      {
        
        StringBuilder builder = new StringBuilder();
  
        builder.append("<ApplicationDescriptors>");
  
        for (ObjectName name : names)
  
          {
  
            String deploymentDescriptor = getDeploymentDescriptor(name);

            if (deploymentDescriptor != null)

              {

                builder.append("<ApplicationDescriptor>");
                builder.append(XmlUtil.cleanup(deploymentDescriptor));
                builder.append("</ApplicationDescriptor>");
                
              }

          }

        builder.append("</ApplicationDescriptors>");
  
        return builder.toString();

      }
  
    /**
     * Follows the same flow as retrieveEJBModuleDeploymentDescriptors, applied to WebModule
     * objects.
     */
    public String retrieveWebModuleDeploymentDescriptors() throws CollectionException
  
      {
      
        try

          {

            Set<ObjectName> names = query(WEBMODULE_OBJECT_NAME);
            
            return buildXMLFormattedWEBModuleDeploymentDescriptors(names);
          
          }

        catch (Exception e)

          {

            throw new CollectionException(e);

          }

      }
  
    /**
     * The element names here are WEBModuleDescriptors and WEBModuleDescriptor, with WEB in upper
     * case, unlike the method and attribute names.
     */
    private String buildXMLFormattedWEBModuleDeploymentDescriptors(Set<ObjectName> names) 
                                                        throws AttributeNotFoundException,
                                                               InstanceNotFoundException,
                                                               MBeanException,
                                                               ReflectionException,
                                                               RemoteException,
                                                               NamingException,
                                                               CreateException

      {

        StringBuilder builder = new StringBuilder();
  
        builder.append("<WEBModuleDescriptors>");
  
        for (ObjectName name : names)
  
          {
          
            String deploymentDescriptor = getDeploymentDescriptor(name);

            if (deploymentDescriptor != null)

              {

                builder.append("<WEBModuleDescriptor>");
                builder.append(XmlUtil.cleanup(deploymentDescriptor));
                builder.append("</WEBModuleDescriptor>");
                
              }

          }

        builder.append("</WEBModuleDescriptors>");
  
        return builder.toString();

      }
  
    /**
     * Each get method runs the matching retrieve method, so every read of the attribute performs a
     * fresh query.
     */
    public String getEJBModuleDeploymentDescriptors() throws CollectionException

      {
        
        return retrieveEJBModuleDeploymentDescriptors();

      }
    
    public String getJ2EEApplicationDeploymentDescriptors() throws CollectionException
  
      {
      
        return retrieveJ2EEApplicationDeploymentDescriptors();

      }
          
    public String getWebModuleDeploymentDescriptors() throws CollectionException
  
      {
      
        return retrieveWebModuleDeploymentDescriptors();

      }

  }
