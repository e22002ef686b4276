/*
 * Collects deployment descriptor contents for the descriptor types named in the request and
 * returns them as one UTF-8 stream, which openTag and closeTag wrap in a collectorData XML
 * element. For each type, invoke takes a collector from DescriptorFactory, hands it the admin
 * MBeanHome and appends its contents between connect and disconnect. Types the factory cannot
 * supply are logged and skipped.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;
import com.bea.guardian.agent.weblogic.descriptorcollectors.DescriptorFactory;
import com.bea.guardian.agent.weblogic.descriptorcollectors.IDescriptorCollector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.Admin;

public class DescriptorCollector extends WebLogicCollector {
    private static final Log LOG = LogFactory.getLog(DescriptorCollector.class);
    /**
     * Request key whose String[] value lists the descriptor types; a missing key yields an empty
     * stream rather than an error.
     */
    private static final String DESCRIPTOR_TYPES = "DescriptorDataSpec";

    /*
     * (non-Javadoc)
     *
     * @see
     * com.bea.guardian.agent.weblogic.WebLogicCollector#closeTag(java.io.OutputStream
     * )
     */
    public void closeTag(OutputStream out) throws IOException {
        // The end-time text from getEndTime("dd") sits just before the closing tag, matching the
        // start time that openTag appends after the opening tag.
        String tag = getEndTime("dd") + "</collectorData>";
        out.write(tag.getBytes("UTF-8"));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.bea.guardian.agent.weblogic.WebLogicCollector#invoke(java.lang.Object
     * )
     */
    @Override
    public InputStream invoke(Object param) throws CollectorException {
        // Contents are concatenated in the order the types appear, with no separator between
        // collectors.
        InputStream stream = null;

        LOG.debug("Entered invoke");

        Map params = (Map) param;

        try {
            final StringBuffer buffer = new StringBuffer();
            final String[] descriptorTypes = (String[]) params
                    .get(DESCRIPTOR_TYPES);

            if (descriptorTypes != null) {
                for (int x = 0; x < descriptorTypes.length; x++) {
                    final IDescriptorCollector idc = DescriptorFactory
                        .getInstance(descriptorTypes[x]);

                    if (idc != null) {
                        // Each collector gets the MBeanHome before connect, so these calls must
                        // stay in this order.
                        idc.setMBeanHome(Admin.getInstance()
                                .getMBeanHome());
                        idc.connect();
                        buffer.append(idc.getDescriptorContents());
                        idc.disconnect();
                    } else
                        LOG.warn("unable to load collector "
                            + descriptorTypes[x]
                            + " skipping to another collector.  It may be that "
                            + " the request value is invalid, or it maybe that the"
                            + " collector itself cannot be found");
                }
            }

            stream = new ByteArrayInputStream(buffer.toString().getBytes(
                    "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            // This catch must come before the general Exception catch, which wraps every other
            // failure from the collectors.
            LOG.error("UnsupportedEncodingException", e);
            throw new CollectorException(e);
        } catch (Exception e) {
            LOG.error("Exception", e);
            throw new CollectorException(e);
        }

        return stream;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.bea.guardian.agent.weblogic.WebLogicCollector#openTag(java.io.OutputStream
     * )
     */
    public void openTag(OutputStream out) throws IOException {
        // durationMillis is fixed at -1 for this collector.
        String tag = "<collectorData durationMillis=\"-1\" xsi1:type=\"dd:DescriptorDataType\" xmlns:tar=\"http://support.bea.com/ns/guardian/10/targetData\" xmlns:dd=\"http://support.bea.com/ns/guardian/10/descriptorCollector\">"
                + getStartTime("dd");

        out.write(tag.getBytes("UTF-8"));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bea.guardian.agent.weblogic.WebLogicCollector#broadcast()
     */
    public boolean broadcast() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bea.guardian.agent.weblogic.WebLogicCollector#getInfo()
     */
    public String getInfo() {
        return "DescriptorCollector";
    }

    public boolean returnsData() {
        return true;
    }
}
