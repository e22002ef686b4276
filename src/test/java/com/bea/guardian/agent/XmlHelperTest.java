package com.bea.guardian.agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlHelperTest {

    @Test
    public void valuesAreEscapedAndForbiddenCharactersDropped() {
        assertEquals("a&amp;b&lt;c&gt;d&quot;e&apos;f", XmlHelper.replaceInvalidValue("a&b<c>d\"e'f"));
        assertEquals("tab\tline\nend", XmlHelper.replaceInvalidValue("tab\tline\n\u0000\u0008end\uFFFE"));
    }

    @Test
    public void anyStringBecomesALegalName() {
        assertEquals("Server_Runtime_1", XmlHelper.replaceInvalidElementName("Server Runtime:1"));
        assertEquals("_1st", XmlHelper.replaceInvalidAttributeName("1st"));
        assertEquals("_", XmlHelper.replaceInvalidElementName(""));
    }
}
