package com.bea.guardian.agent;

/**
 * Makes arbitrary strings safe to write as XML attribute values, element names and attribute
 * names.
 */
public class XmlHelper {

    /**
     * Escapes the five markup characters, so the value may be quoted with either " or ', and
     * drops the characters XML 1.0 does not allow.
     */
    public static String replaceInvalidValue(String value) {
        StringBuffer buffer = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            default:
                // Other characters outside the XML 1.0 range, such as NUL or 0xFFFE, are dropped
                // rather than replaced, so the result can be shorter than the input.
                if (isXmlChar(c)) {
                    buffer.append(c);
                }
            }
        }
        return buffer.toString();
    }

    public static String replaceInvalidAttributeName(String name) {
        return toXmlName(name);
    }

    public static String replaceInvalidElementName(String name) {
        return toXmlName(name);
    }

    /**
     * Every character that may not stand in a name becomes '_', and a name that does not begin
     * with a letter or '_' gets a leading '_'.
     */
    private static String toXmlName(String name) {
        // One extra place for a possible leading '_'.
        StringBuffer buffer = new StringBuffer(name.length() + 1);
        // An empty name becomes "_", and "1st" becomes "_1st"; the first character is still copied
        // after the '_'.
        if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
            buffer.append('_');
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Anything else, such as a space or ':', becomes '_': "Server Runtime:1" gives
            // "Server_Runtime_1". Colons go too, so no result carries a namespace prefix.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                buffer.append(c);
            } else {
                buffer.append('_');
            }
        }
        return buffer.toString();
    }

    /**
     * Tab, line feed, carriage return and everything from 0x20 up to 0xFFFD; the halves of a
     * surrogate pair pass through.
     */
    private static boolean isXmlChar(char c) {
        // 0xFFFE and 0xFFFF fall outside the range and are dropped.
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
    }
}
