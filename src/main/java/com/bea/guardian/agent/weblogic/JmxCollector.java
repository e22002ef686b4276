/*
 * Gathers MBeans for one request and renders them as XML. invoke reads the JmxDataSpec values from
 * the parameter map and turns them into a model of type to wanted attribute names. It hands that
 * model to a Jmx9DomainCollector built on this server's MBean home, and returns the rendered tree
 * as a stream in ENCODE_STR. Any failure on that path is logged and rethrown as a
 * CollectorException. openTag and closeTag write the collectorData element around the data, with
 * start and end times under the jmx prefix, and broadcast is true so managed servers are asked as
 * well.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects the server's MBeans as a tree of XML elements. Each JmxDataSpec value names an MBean
 * type, optionally with the attributes wanted in brackets, for example ServerRuntime[Name,State];
 * without values every MBean is collected.
 */
public class JmxCollector extends WebLogicCollector {

    private static final Log LOG = LogFactory.getLog(JmxCollector.class);
    private static final String DATASPEC = "JmxDataSpec";
    private static final String PREFIX = "jmx";

    public boolean broadcast() {
        return true;
    }

    public void closeTag(OutputStream out) throws IOException {
        String s = getEndTime(PREFIX) + "</collectorData>";
        out.write(s.getBytes(ENCODE_STR));
    }

    public String getInfo() {
        return "JmxCollector";
    }

    public InputStream invoke(Object param) throws CollectorException {
        // The parameter must be a Map whose JmxDataSpec entry, if present, is a String array;
        // anything else fails this cast before the try is entered.
        Map params = (Map) param;
        try {
            JmxCollectorType collector = new Jmx9DomainCollector(new JmxHelper().getHome());
            collector.collectMBeans(getRequestModel((String[]) params.get(DATASPEC)));
            return new ByteArrayInputStream(collector.getXMLTree().getBytes(ENCODE_STR));
        } catch (Exception e) {
            LOG.error("unable to collect the MBeans", e);
            throw new CollectorException(e);
        }
    }

    /**
     * Maps each requested type to the set of attribute names in its brackets, empty for all.
     */
    private Map getRequestModel(String[] specs) {
        // Example: "ServerRuntime[Name, State]" gives ServerRuntime -> {Name, State}; "Domain" or
        // "Domain[]" gives Domain -> {}; a later spec of the same type replaces the earlier one.
        Map model = new HashMap();
        if (specs != null) {
            for (int i = 0; i < specs.length; i++) {
                String spec = specs[i].trim();
                Set attributes = new HashSet();
                int bracket = spec.indexOf('[');
                // A missing ']' takes the list to the end of the spec, and any text after ']' is
                // ignored.
                if (bracket > 0) {
                    int end = spec.indexOf(']', bracket);
                    String list = spec.substring(bracket + 1, end < 0 ? spec.length() : end);
                    String[] names = list.split(",");
                    for (int j = 0; j < names.length; j++) {
                        if (names[j].trim().length() > 0) {
                            attributes.add(names[j].trim());
                        }
                    }
                    spec = spec.substring(0, bracket);
                }
                model.put(spec, attributes);
            }
        }
        return model;
    }

    public void openTag(OutputStream out) throws IOException {
        String s = "<collectorData durationMillis=\"-1\" xsi1:type=\"jmx:JmxDataType\" xmlns:tar=\"http://support.bea.com/ns/guardian/10/targetData\" xmlns:jmx=\"http://support.bea.com/ns/guardian/10/jmxCollector\">" + getStartTime(PREFIX);
        out.write(s.getBytes(ENCODE_STR));
    }

    public boolean returnsData() {
        return true;
    }
}
