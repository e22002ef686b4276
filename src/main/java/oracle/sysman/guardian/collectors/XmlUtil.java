/*
 * String helpers that escape markup characters and remove a leading processing instruction and
 * DOCTYPE declaration.
 */
package oracle.sysman.guardian.collectors;

public class XmlUtil {

    public static String escapeSpecialCharacters(final String value) {
        // The ampersand is replaced first, so the entities added after it are not escaped again;
        // apostrophes are left as they are.
        return value.replaceAll("&", "&amp;")
                     .replaceAll("\"", "&quot;")
                     .replaceAll("<", "&lt;")
                     .replaceAll(">", "&gt;");
    }

    public static String cleanupProcessingInstructions(final String value) {
        final int index = value.indexOf("<?");
        if (index > -1) {
            // Everything up to the first ?> goes; if none follows, indexOf gives -1 and the
            // substring starts at index 1.
            return value.substring(value.indexOf("?>", index) + "?>".length());
        }
        return value;
    }

    public static String cleanupDOCTYPEDeclaration(final String value) {
        final int index = value.indexOf("<!DOCTYPE");
        if (index > -1) {
            // Cuts at the first > after the DOCTYPE, so an internal subset containing > ends the
            // cut early.
            return value.substring(value.indexOf(">", index) + ">".length());
        }
        return value;
    }

    public static String cleanup(final String value) {
        // The instruction is removed first, so <?xml?><!DOCTYPE x><a/> becomes <a/>.
        return cleanupDOCTYPEDeclaration(cleanupProcessingInstructions(value));
    }

}
