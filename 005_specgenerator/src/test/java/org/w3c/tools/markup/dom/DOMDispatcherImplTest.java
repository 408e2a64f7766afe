/*
 * Checks how DOMDispatcherImpl walks a small parsed document with a list of handlers, judged by
 * the text it writes. The expected strings need three things: the first added handler whose
 * pattern matches wins, an unmatched element is walked into with nothing written, and a handler
 * whose startNode gives false still writes its prefix and suffix but skips the children.
 */
package org.w3c.tools.markup.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class DOMDispatcherImplTest {

    /**
     * Writes "[pattern:" before each node it handles and "]" after it; the descend flag returned
     * by startNode decides whether that node's children are visited.
     */
    static class tag extends DOMNodeHandlerBase {
        String pattern;
        boolean descend;

        tag(String pattern, boolean descend) {
            this.pattern = pattern;
            this.descend = descend;
        }

        public String getMatchPattern() {
            return pattern;
        }

        public String prefix() {
            return "[" + pattern + ":";
        }

        public String suffix() {
            return "]";
        }

        public boolean startNode(Node node, Hashtable ctx) {
            return descend;
        }
    }

    static String run(DOMNodeHandler... handlers) throws Exception {
        // Every call parses the same document, and no handler ever matches its root a.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new ByteArrayInputStream("<a>x<b>y</b><c><b>z<d/></b></c></a>".getBytes()));
        DOMDispatcher dispatcher = new DOMDispatcherImpl();
        for (DOMNodeHandler h : handlers) {
            dispatcher.addHandler(h);
        }
        StringWriter out = new StringWriter();
        dispatcher.process(doc.getDocumentElement(), new PrintWriter(out, true));
        return out.toString();
    }

    @Test
    void firstAddedMatchWinsAndUnhandledIsDescendedSilently() throws Exception {
        DOMNodeHandler text = new DOMNodeHandlerBase() {
            public String getMatchPattern() {
                return "text()";
            }

            public String prefix() {
                return "'";
            }
        };
        // Trace: x writes ', the first b misses c/b and takes b, then c/b beats the later b
        // handler for the b inside c, and d still closes with ] although it does not descend.
        assertEquals("'[b:'][c/b:'[d:]]",
                     run(new tag("c/b", true), new tag("b", true), new tag("d", false), text));
        // With b added first, b wins for both b elements, and text writes nothing because no
        // handler matches it.
        assertEquals("[b:][b:[d:]]", run(new tag("b", true), new tag("c/b", true), new tag("d", true)));
        // The second b does not descend, so the d inside it is never reached.
        assertEquals("[b:][b:]", run(new tag("b", false), new tag("d", true)));
    }
}
