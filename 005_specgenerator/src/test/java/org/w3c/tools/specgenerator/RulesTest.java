/*
 * Tests two IDL rules on small parsed documents. sortDecls must put each interface after the one
 * it inherits. generateIDLModule must qualify external types and exceptions with the last word of
 * the string passed to that call, even when one IDL instance writes several modules in turn.
 */
package org.w3c.tools.specgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class RulesTest {

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    void inheritanceOrder() throws Exception {
        Document doc = parse("<div1><definitions><interface name='C' inherits='B'/>"
            + "<interface name='B' inherits='A'/><interface name='E' inherits='Other'/>"
            + "<interface name='A'/><interface name='D' inherits='A'/></definitions></div1>");
        // B and D must follow A, and C must follow B; E names an undeclared parent, Other, so only
        // the expected string fixes where it goes.
        LinkedList sorted = new IDL().sortDecls(doc.getDocumentElement());
        StringBuilder names = new StringBuilder();
        for (Object e : sorted) {
            names.append(((Element) e).getAttribute("name"));
        }
        assertEquals("ADBEC", names.toString());
    }

    @Test
    void eachModuleQualifiesWithItsOwnInclude() throws Exception {
        // binding is a static field, so it is set explicitly to keep the outcome independent of
        // its value before this test runs.
        SpecDTD.binding = false;
        Document doc = parse("<spec><div1><definitions><interface name='A'>"
            + "<attribute name='x' type='X'/></interface></definitions></div1>"
            + "<div1><definitions><interface name='B'><attribute name='y' type='Y'/>"
            + "<method name='m'><returns type='void'/><raises><exception name='E'/></raises></method>"
            + "</interface></definitions></div1></spec>");
        NodeList divs = doc.getElementsByTagName("div1");
        IDL idl = new IDL();
        StringWriter out = new StringWriter();
        // Both calls share one IDL instance and one buffer, so a qualifier kept from the first
        // call would show as first:: in module two.
        idl.generateIDLModule(divs.item(0), new PrintWriter(out), "one p first", null);
        idl.generateIDLModule(divs.item(1), new PrintWriter(out), "two p second", null);
        // Only the text from module two on is checked, so module one's output cannot make the
        // assertions pass.
        String two = out.toString().substring(out.toString().indexOf("module two"));
        assertTrue(two.contains("typedef second::Y Y;"));
        assertTrue(two.contains("raises(second::E)"));
    }
}
