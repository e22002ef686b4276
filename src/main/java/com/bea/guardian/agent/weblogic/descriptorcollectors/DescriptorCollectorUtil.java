package com.bea.guardian.agent.weblogic.descriptorcollectors;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class DescriptorCollectorUtil
{

    private static final Log LOG = LogFactory.getLog(DescriptorCollectorUtil.class);

    /**
     * <p/>
     * checks the presented xml document string to see if it is xml valid, properly formatted content
     *
     * @param xmlString the string to be checked for proper xml formatting
     * @return <CODE>true</CODE> if the xml string is valid <CODE>false</CODE> if the xml is not valid
     */

    public static boolean isValid(String xmlString)
    {

        // Any failure, including a null string or a parser that cannot be built, counts as
        // invalid.
        try
        {
            DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
            // keep the parser from resolving external entities and DTDs
            setFeatureIfSupported(dBF, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(dBF, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(dBF, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = dBF.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            // This parses for well-formedness only; the factory is not set to validate against a
            // DTD or schema.
            builder.parse(is);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * An unsupported feature is logged and skipped rather than failing the whole check.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try
        {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e)
        {
            LOG.debug("parser does not support feature " + feature);
        }
    }

    public static String verifyDescriptor(String descriptorContent)
    {
        if (isValid(descriptorContent))
        {
            LOG.debug("submitted document is valid");
            return descriptorContent;
        }
        else
        {
            LOG.debug("submitted document is NOT valid");
            // The XML comment stands in for the content, so callers still receive well-formed
            // text.
            return "<!-- invalid content, removing from collection -->";
        }


    }

}
