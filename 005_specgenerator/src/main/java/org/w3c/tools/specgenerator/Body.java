package org.w3c.tools.specgenerator;

import java.io.PrintWriter;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.tools.markup.dom.DOMDispatcher;
import org.w3c.tools.markup.dom.DOMNodeHandler;
import org.w3c.tools.markup.dom.DOMNodeHandlerBase;
import org.w3c.tools.markup.xpath.XPathFactory;
import org.w3c.tools.markup.xpath.XPathProcessor;

/**
 * Handlers for the content of a page: text, paragraphs, lists, code, emphasis, links,
 * bibliography entries, and the GENERATE-IDL and GENERATE-ECMA processing instructions. Like the
 * heading handlers they print to the shared out field.
 */
public class Body {

    static XPathProcessor proc = XPathFactory.getDefaultProcessor();

    /** Directory the pages are written to */
    String dir;

    PrintWriter out;

    public Body(String dir) {
        this.dir = dir;
    }

    /** @return the handlers printing to out, to be added to dispatcher after its headings */
    public DOMNodeHandler[] getHandlers(PrintWriter out, DOMDispatcher dispatcher) {
        this.out = out;
        return new DOMNodeHandler[] {
            new text(), new p(), new ulist(), new olist(), new item(), new code(),
            new emph(), new loc(), new specref(), new blist(), new bibl(),
            new generateIDL(), new generateECMA()
        };
    }

    /** An element's start and end tags */
    class tag extends DOMNodeHandlerBase {
        String _pattern;
        String _tag;

        public tag(String pattern, String tag) {
            _pattern = pattern;
            _tag = tag;
        }

        public String getMatchPattern() {
            return _pattern;
        }

        public String prefix() {
            return "<" + _tag + ">";
        }

        public String suffix() {
            return "</" + _tag + ">";
        }
    }

    class text extends DOMNodeHandlerBase {
        public String getMatchPattern() {
            return "text()";
        }

        public boolean startNode(Node node, Hashtable ctx) {
            out.print(Util.escape(node.getNodeValue()));
            return false;
        }
    }

    class p extends tag {
        public p() {
            super("p", "p");
        }
    }

    class ulist extends tag {
        public ulist() {
            super("ulist", "ul");
        }
    }

    class olist extends tag {
        public olist() {
            super("olist", "ol");
        }
    }

    class item extends tag {
        public item() {
            super("item", "li");
        }
    }

    class code extends tag {
        public code() {
            super("code", "code");
        }
    }

    class emph extends tag {
        public emph() {
            super("emph", "em");
        }
    }

    class blist extends tag {
        public blist() {
            super("blist", "dl");
        }
    }

    /** An outside link: its text links to href. */
    class loc extends DOMNodeHandlerBase {
        public boolean startNode(Node node, Hashtable ctx) {
            out.print("<a href='" + ((Element) node).getAttribute("href") + "'>");
            return true;
        }

        public String suffix() {
            return "</a>";
        }
    }

    /** A link to the division ref, with its head as text */
    class specref extends DOMNodeHandlerBase {
        public boolean startNode(Node node, Hashtable ctx) {
            String ref = ((Element) node).getAttribute("ref");
            Element target = node.getOwnerDocument().getElementById(ref);
            String text = target == null ? ref : Util.getAllText(target, "head").trim();
            out.print("<a href='" + Util.getFileName(ref) + ".html#" + ref + "'>"
                      + Util.escape(text) + "</a>");
            return false;
        }
    }

    /** A bibliography entry: its key as term, its text as definition */
    class bibl extends DOMNodeHandlerBase {
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element) node;
            out.print("<dt id='" + elem.getAttribute("id") + "'>["
                      + Util.escape(elem.getAttribute("key")) + "]</dt>\n<dd>");
            return true;
        }

        public String suffix() {
            return "</dd>\n";
        }
    }

    /**
     * <?GENERATE-IDL sectionId fileinfo prefix modules?>: the IDL module of that section, in
     * place. An unknown section is reported and skipped.
     */
    class generateIDL extends DOMNodeHandlerBase {
        public String getMatchPattern() {
            return "processing-instruction('GENERATE-IDL')";
        }

        public boolean startNode(Node node, Hashtable ctx) {
            String data = ((ProcessingInstruction) node).getData().trim();
            int spcpos = data.indexOf(' ');
            String id = spcpos == -1 ? data : data.substring(0, spcpos);
            String pkg = spcpos == -1 ? "" : data.substring(spcpos + 1).trim();

            Element section = node.getOwnerDocument().getElementById(id);
            if (section == null) {
                System.err.println("[ERROR] " + id + " not found");
                return false;
            }
            new IDL().generateIDLModule(section, out, pkg, dir);
            return false;
        }
    }

    /**
     * <?GENERATE-ECMA sectionId?>: the ECMAScript binding of each definition of that section, in
     * a definition list.
     */
    class generateECMA extends DOMNodeHandlerBase {
        public String getMatchPattern() {
            return "processing-instruction('GENERATE-ECMA')";
        }

        public boolean startNode(Node node, Hashtable ctx) {
            String id = ((ProcessingInstruction) node).getData().trim();
            Element section = node.getOwnerDocument().getElementById(id);
            if (section == null) {
                System.err.println("[ERROR] " + id + " not found");
                return false;
            }
            NodeList defs = proc.selectNodes(section, ".//definitions/*", section);
            ECMA ecma = new ECMA();
            out.println("<dl>");
            for (int i = 0; i < defs.getLength(); i++) {
                ecma.generateAt(defs.item(i), out);
            }
            out.println("</dl>");
            return false;
        }
    }
}
