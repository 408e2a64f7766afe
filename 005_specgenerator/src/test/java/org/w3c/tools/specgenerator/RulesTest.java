package org.w3c.tools.specgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
        LinkedList sorted = new IDL().sortDecls(doc.getDocumentElement());
        StringBuilder names = new StringBuilder();
        for (Object e : sorted) {
            names.append(((Element) e).getAttribute("name"));
        }
        assertEquals("ADBEC", names.toString());
    }
}
