/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management.descriptors;

public interface WebAppDescriptorMBean {
    /** The module's web.xml. */
    String toXML(int indent);
}
