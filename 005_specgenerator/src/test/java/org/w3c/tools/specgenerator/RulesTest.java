package org.w3c.tools.specgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class RulesTest {

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    static Node at(Document doc, String xpath) {
        return Util.proc.getNode(doc, xpath, doc);
    }

    @Test
    void appendixNumbering() throws Exception {
        Document doc = parse("<spec><back><div1/><div1 role='note'><div2/><div2/></div1>"
            + "<inform-div1/><div1><div2/><div2><div3/><div3><div4/></div3></div2></div1></back></spec>");
        assertEquals("A", Util.makeAppendixIndicator(at(doc, "//back/div1[1]"), null, null));
        assertEquals("B", Util.makeAppendixIndicator(at(doc, "//inform-div1"), null, null));
        assertEquals("2", Util.makeAppendixIndicator(at(doc, "//div1[@role]/div2[2]"), null, null));
        assertEquals("C.2", Util.makeAppendixIndicator(at(doc, "//div1[3]/div2[2]"),
                                                       new String[] { "div1" }, null));
        assertEquals("C.2.2.1", Util.makeAppendixIndicator(at(doc, "//div4"),
                                                           new String[] { "div3", "div2", "div1" }, null));
    }

    @Test
    void inheritanceOrder() throws Exception {
        Document doc = parse("<div1><definitions><interface name='C' inherits='B'/>"
            + "<interface name='B' inherits='A'/><interface name='E' inherits='Other'/>"
            + "<interface name='A'/><interface name='D' inherits='A'/></definitions></div1>");
        LinkedList sorted = new IDL().sortDecls(doc.getDocumentElement());
        StringBuilder names = new StringBuilder();
        for (Object e : sorted) {
            names.append(((Element) e).getAttribute("name"));
        }
        assertEquals("ADBEC", names.toString());
    }
}
