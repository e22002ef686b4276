/*
 * The get methods become read-only attributes and allSystemProperties becomes an operation.
 */
package oracle.sysman.guardian.collectors;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * Management interface for SystemProperties Runtime attributes
 */
public interface SystemPropertiesRuntimeMBean {

    Properties allSystemProperties();

    Properties getAllSystemProperties();

    ObjectName getParent();
}
