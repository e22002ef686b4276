package com.bea.guardian.agent.weblogic.descriptorcollectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * Helper class for the DescriptorCollector classes to perfor common descriptor related operations
 */
public class DescriptorCollectorHelper
{
    private static final Log LOG = LogFactory.getLog(DescriptorCollectorHelper.class);

    /**
     * checks an xml formatted string for an xml declaration at the top and removes before returning the modified string if found. Will return the
     * original string if either the opening or closing tag is not found.
     *
     * @param unclean the string to be checked for an xml declaration
     * @return the original string if no xml declaration is present or the string with the declaration removed
     */

    public static String removeXmlDeclaration(String unclean)
    {

        // Only the first "<?" counts; any processing instruction matches too, and everything
        // before it is dropped along with it.
        int startIdxOfXmlDecl = unclean.indexOf("<?");
        if (startIdxOfXmlDecl >= 0)
        {
            // The search starts at the opener, so a "?>" earlier in the text cannot close it.
            int endIdxOfXmlDecl = unclean.indexOf("?>", startIdxOfXmlDecl);
            if (endIdxOfXmlDecl > 0)
            {
                LOG.debug("found an XML declaration in the descriptor, removing it now");
                // Skips the two characters of "?>"; for "<?xml v?><a/>" the close is at index 7,
                // so the result is "<a/>".
                return unclean.substring(endIdxOfXmlDecl + 2, unclean.length());
            }
        }
        LOG.debug("no xml declaration discovered, returning original string ");
        return unclean;
    }

    /**
     * looks for a DOCTYPE declaration in the doc; will return the original string if one is not found. a successfully removed doctype declaration
     * will return an entire string without the doctype. false positives are possible, in which case the entire return string is most likely
     * returned.
     *
     * @param xmlFreeOfXmlDecl the xml document to be checked and returned without the doctype declaration
     * @return the remaining string, without the doctype declaration
     */

    public static String removeDocTypeDeclaration(String xmlFreeOfXmlDecl)
    {

        // An empty input falls through and is returned as is.
        if (xmlFreeOfXmlDecl.length() > 0)
        {
            int startIdxDocTypeDecl = xmlFreeOfXmlDecl.indexOf("<!DOCTYPE");
            if (startIdxDocTypeDecl >= 0)
            {
                // The first ">" after the opener ends the match, so a DOCTYPE with an internal
                // subset is cut at its first inner ">" and the remainder stays in the result.
                int endIdxDocTypeDecl = xmlFreeOfXmlDecl.indexOf(">", startIdxDocTypeDecl);
                if (endIdxDocTypeDecl > 0)
                {
                    LOG.debug("found a DOCTYPE declaration; successfully removed it, exiting");
                    // Keeps only what follows the DOCTYPE; text before it is dropped too.
                    return xmlFreeOfXmlDecl.substring(endIdxDocTypeDecl + 1, xmlFreeOfXmlDecl.length());
                }

            }
        }
        LOG.debug("no doctype declaration discovered, returning original string and exiting ");
        return xmlFreeOfXmlDecl;
    }

    /**
     * <p/>
     * extracts the xml declaration from the descriptor and returns it with its markup characters escaped
     *
     * @param xmlString the text from which the xml declaration is to be taken
     * @return the escaped xml declaration, or an empty string if none was found
     */
    public static String getXmlDeclaration(String xmlString)
    {
        // The raw declaration has no trailing "?>", so only its leading "<" gets escaped.
        String rawXmlDecl = getRawXmlDeclaration(xmlString);
        return getEscapedDocTypeDeclaration(rawXmlDecl);
    }

    /**
     * The XML declaration is stripped first so that a "<!DOCTYPE" inside it cannot be taken for
     * the real one.
     */
    public static String getDocType(String xmlString)
    {
        String removeXmlDecl = removeXmlDeclaration(xmlString);
        String raw = getRawDocTypeDeclaration(removeXmlDecl);
        if (raw != null)
        {
            return getEscapedDocTypeDeclaration(raw);
        }
        // No DOCTYPE gives an empty string, never null.
        return "";
    }


    /**
     * Order matters: "<" and ">" are replaced before quotes and no "&" is escaped, so existing
     * entities pass through unchanged.
     */
    private static String getEscapedDocTypeDeclaration(String rawDocTypeDeclaration)
    {
        String withLt = rawDocTypeDeclaration.replaceAll("<", "&lt;");
        String withGt = withLt.replaceAll(">", "&gt;");
        return withGt.replaceAll("\"", "&quot;");
    }

    private static String getRawDocTypeDeclaration(String xmlFreeOfXmlDecl)
    {

        if (xmlFreeOfXmlDecl.length() > 0)
        {
            int startIdxDocTypeDecl = xmlFreeOfXmlDecl.indexOf("<!DOCTYPE");
            if (startIdxDocTypeDecl >= 0)
            {
                int endIdxDocTypeDecl = xmlFreeOfXmlDecl.indexOf(">", startIdxDocTypeDecl);
                if (endIdxDocTypeDecl > 0)
                {
                    LOG.debug("found a DOCTYPE declaration; successfully removed it, exiting");
                    // Unlike removeDocTypeDeclaration, this keeps the declaration itself, ">"
                    // included.
                    return xmlFreeOfXmlDecl.substring(startIdxDocTypeDecl, endIdxDocTypeDecl + 1);
                }

            }
        }
        LOG.debug("no doctype declaration discovered, returning null");
        return null;
    }

    private static String getRawXmlDeclaration(String xmlText)
    {
        int startIdxOfXmlDecl = xmlText.indexOf("<?");
        if (startIdxOfXmlDecl >= 0)
        {
            int endIdxOfXmlDecl = xmlText.indexOf("?>", startIdxOfXmlDecl);
            if (endIdxOfXmlDecl > 0)
            {
                LOG.debug("found an XML declaration in the descriptor, removing it now");
                // The end index excludes the "?>", so "<?xml v?>" yields "<?xml v".
                return xmlText.substring(startIdxOfXmlDecl, endIdxOfXmlDecl);
            }
        }
        LOG.debug("no xml declaration discovered, returning original string ");
        // Returns "" rather than null, so getXmlDeclaration can escape it without a check.
        return "";
    }

}
