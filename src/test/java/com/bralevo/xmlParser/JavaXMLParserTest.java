/*
 * Feeds the shared parser an in-memory config and checks each typed lookup: which text counts as
 * true, what a missing name gives for a string, int, bool or list, how a nested param's children
 * come back, and that params under a second connection element are not read. parseXML runs first
 * because each lookup reads what it stored in the parser.
 */
package com.bralevo.xmlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The rules of poker_config.xml's params. */
public class JavaXMLParserTest
{
    @Test
    public void readsBoolStringIntAndListParams()
    {
        JavaXMLParser parser = JavaXMLParser.getInstance();
        parser.parseXML(new ByteArrayInputStream(("<config><connection>"
                + "<param name=\"on\">true</param><param name=\"upper\">TRUE</param><param name=\"one\">1</param>"
                + "<param name=\"scheme\">poker.deeplink</param><param name=\"id\">42</param>"
                + "<param name=\"list\"><param name=\"b\">second</param><param name=\"a\">first</param></param>"
                + "</connection><connection><param name=\"later\">true</param></connection></config>").getBytes(StandardCharsets.UTF_8)));

        // only the exact "true" counts
        assertTrue(parser.GetXMLValueAsBool("on"));
        // TRUE, 1 and a missing name must each give false, because the OR is false only when all
        // three are.
        assertFalse(parser.GetXMLValueAsBool("upper") || parser.GetXMLValueAsBool("one") || parser.GetXMLValueAsBool("missing"));
        assertEquals("poker.deeplink", parser.GetXMLValueAsString("scheme"));
        // A missing name gives an empty string, not null.
        assertEquals("", parser.GetXMLValueAsString("missing"));
        assertEquals(42, parser.GetXMLValueAsInt("id"));
        assertEquals(0, parser.GetXMLValueAsInt("missing"));

        // children keep their names and the document's order; only the first connection counts
        List<JavaXMLNode> list = parser.GetXMLValueAsList("list");
        assertEquals("b second a first", list.get(0).m_sName + " " + list.get(0).m_sValue + " " + list.get(1).m_sName + " " + list.get(1).m_sValue);
        assertTrue(parser.GetXMLValueAsList("missing").isEmpty());
        // later holds true but sits in the second connection, so it reads as false.
        assertFalse(parser.GetXMLValueAsBool("later"));
    }
}
