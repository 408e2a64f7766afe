/*
 * Writes the back matter of a spec, meaning each div1 and then each inform-div1 under /spec/back,
 * as one HTML file per division in a given directory. For every division it builds a new
 * dispatcher and registers the heading handlers declared here, followed by the handlers Body
 * supplies for the same writer. It then writes the page head, dispatches the division element,
 * writes the page tail and closes the file. The inner heading handlers print through the shared
 * out field, so they work only while generateToDirectory has pointed that field at the current
 * division's writer.
 */
package org.w3c.tools.specgenerator;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tools.markup.dom.DOMDispatcher;
import org.w3c.tools.markup.dom.DOMDispatcherImpl;
import org.w3c.tools.markup.dom.DOMNodeHandler;
import org.w3c.tools.markup.dom.DOMNodeHandlerBase;
import org.w3c.tools.markup.xpath.XPathFactory;
import org.w3c.tools.markup.xpath.XPathProcessor;

/**
 * Back matter generator
 */
public class Back {

    /**
     * One XPath processor shared by every instance, used to select the back-matter divisions.
     */
    static XPathProcessor  proc    = XPathFactory.getDefaultProcessor();

    /** Output printer */
    PrintWriter out;

    /**
     * Each file is named dir + platform separator + the name from SpecDTD.getSuitableFileName +
     * ".html", so dir should not already end in a separator. An IOException from opening a file
     * ends the whole run, and the files written before it stay on disk.
     */
    public void generateToDirectory(Document doc, String dir )
        throws IOException {
        System.out.println("Generating back matter...");
        // Read once, because every generated page repeats the same designation text.
        String w3cStrip
            = Util.getAllText(doc,"/spec/header/w3c-designation").trim();
        
        NodeList normalDivisions = proc.selectNodes(doc, "/spec/back/div1",
                                                    doc);
        
        // each <div1> of the back matter is written to its own HTML file,
        // named after the <div1>, with links to the previous and next files

        for (int i = 0; i < normalDivisions.getLength(); i++) {
            Element currentDiv1 = (Element) normalDivisions.item(i);
            // The same name serves as the output file name and as the key for the previous and
            // next links.
            String fileName = SpecDTD.getSuitableFileName(currentDiv1);
            
            System.out.println(" Generating " + fileName + "...");

            String title         = Util.getAllText(currentDiv1,"head");
            // The navigation neighbours come from Util's lookup by file name, not from the
            // position of the division in the DOM.
            NodeLink prev          = Util.getRelatedItem(fileName,"previous");
            NodeLink next          = Util.getRelatedItem(fileName,"next");

            // Reassigning the field here, rather than using a local variable, lets headDiv1 and
            // the other inner handlers write into this division's file.
            out = new PrintWriter( new FileWriter(dir +
                     System.getProperty("file.separator") + fileName + ".html"));

            // A new dispatcher is built for each file because the Body handlers added below are
            // bound to this file's writer.
            DOMDispatcher dispatcher = new DOMDispatcherImpl();
            // A head under a div1 whose role is one of these six names also matches the generic
            // div1/head of headDiv1, and these role handlers are registered before it.
            dispatcher.addHandler(new headDiv1Role("index"));
            dispatcher.addHandler(new headDiv1Role("note"));
            dispatcher.addHandler(new headDiv1Role("references"));
            dispatcher.addHandler(new headDiv1Role("acknowledgments"));
            dispatcher.addHandler(new headDiv1Role("glossary"));
            dispatcher.addHandler(new headDiv1Role("object-index"));
            dispatcher.addHandler(new headDiv1());
            // headDiv1Div2 covers only div2 heads inside a note div1, while headDiv2 below matches
            // every div2 head.
            dispatcher.addHandler(new headDiv1Div2());
            dispatcher.addHandler(new headDiv2());
            dispatcher.addHandler(new headDiv3());
            dispatcher.addHandler(new headDiv4());

            // get the handlers for this output instance
            DOMNodeHandler [] bodyHandlers
                = new Body(dir).getHandlers(out,dispatcher);
            // Body's handlers receive the same writer and dispatcher, so the content they handle
            // goes into this file and nested elements can be dispatched again through this
            // dispatcher.
            for (int j = 0; j < bodyHandlers.length; j++)
                dispatcher.addHandler(bodyHandlers[j]);
      
            // True only when index generation is enabled and this page is not the index file
            // itself, so for example the index page gets no link to itself.
            boolean indexExists 
                = Util.index 
                && !fileName.equals(Util.getFileName("-IndexFile-"));
            boolean objectIndexExists 
                = Util.objectIndex 
                && !fileName.equals(Util.getFileName("-ObjectIndexFile-"));
      
            // The head is written before the body and the tail after it, because all three share
            // one writer.
            Util.generateHtmlHead(doc, out, title, w3cStrip, Util.getPubDate(doc),
                                  prev, next, objectIndexExists, indexExists);
            dispatcher.process(currentDiv1, out);
            Util.generateHtmlTail(doc, out, prev, next, objectIndexExists,
                                  indexExists);

            // The file is closed before the next iteration replaces out with a new writer.
            out.flush();
            out.close();
        }
        
        // Informative divisions are written only after every normative div1 has been written.
        NodeList informDivisions
            = proc.selectNodes(doc, "/spec/back/inform-div1", doc);
        
        for ( int i = 0; i < informDivisions.getLength(); i++ ) {
            Element currentDiv1 = (Element) informDivisions.item(i);
            String fileName = SpecDTD.getSuitableFileName(currentDiv1);
            
            System.out.println(" Generating " + fileName + "...");

            // constuct head lines from DOM, generate tail
            String title = Util.getAllText(currentDiv1,"head");
            NodeLink prev = Util.getRelatedItem(fileName,"previous");
            NodeLink next = Util.getRelatedItem(fileName,"next");
            out = new PrintWriter( 
                  new FileWriter(dir +
                                 System.getProperty("file.separator") + 
                                 fileName + ".html"));

            DOMDispatcher dispatcher = new DOMDispatcherImpl();
            // The role handlers and headDiv1 are left out here, so headInformDiv1 is the only
            // div1-level heading handler in this dispatcher.
            dispatcher.addHandler(new headInformDiv1());
            dispatcher.addHandler(new headDiv1Div2());
            dispatcher.addHandler(new headDiv2());
            dispatcher.addHandler(new headDiv3());
            dispatcher.addHandler(new headDiv4());

            // get the handlers for this output instance
            DOMNodeHandler [] bodyHandlers
                = new Body(dir).getHandlers(out,dispatcher);
            for (int j = 0; j < bodyHandlers.length; j++)
                dispatcher.addHandler(bodyHandlers[j]);
      
            boolean indexExists = Util.index 
                && !fileName.equals(Util.getFileName("-IndexFile-"));
            boolean objectIndexExists = Util.objectIndex 
                && !fileName.equals(Util.getFileName("-ObjectIndexFile-"));

            Util.generateHtmlHead(doc, out, title, w3cStrip, Util.getPubDate(doc),
                                  prev, next, objectIndexExists, indexExists);
            dispatcher.process(currentDiv1, out);
            Util.generateHtmlTail(doc, out, prev, next, objectIndexExists,
                                  indexExists);
      
            out.flush();
            out.close();
        }
    }
    
    /**
     * Heading for a div1 with a given role; it carries no appendix number, and the role names both
     * the id and the class, so "note" gives an opening tag <h1 id='role-note' class='note'>.
     */
    class headDiv1Role extends DOMNodeHandlerBase {
        String _role;

        public headDiv1Role(String role) {
            _role = role;
        }

        public String getMatchPattern() {
            return new StringBuffer("div1[@role='").append(_role)
                .append("']/head").toString();
        }

        public String prefix() {
            return new StringBuffer("<h1 id='role-").append(_role)
                .append("' class='").append(_role)
                .append("'>\n").toString();
        }

        public String suffix() {
            return "</h1>\n";
        }
    }

    class headDiv1 extends DOMNodeHandlerBase {

        public String getMatchPattern() {
            return "div1/head";
        }

        /**
         * Writes the opening tag and the label, taking the id from the enclosing div1, so id
         * "refs" gives id 'refs-h1', followed by "Appendix ", the indicator from
         * Util.makeAppendixIndicator and ": ".
         */
        public boolean startNode(Node n, Hashtable par) {
            out.print(new StringBuffer("<h1 id='")
                      .append(((Element)n.getParentNode()).getAttribute("id"))
                      .append("-h1' class='adiv1'>Appendix ").toString());
            out.print(new StringBuffer()
                      .append(Util.makeAppendixIndicator(n.getParentNode(), null, 
                                                  null)).append(": ")
                      .toString());
            return true;
        }
        
        public String suffix() {
            return "</h1>\n";
        }
    }

    class headInformDiv1 extends DOMNodeHandlerBase {

        public String getMatchPattern() {
            return "inform-div1/head";
        }

        /**
         * Same output as headDiv1.startNode; for informative divisions the difference shows only
         * in the suffix.
         */
        public boolean startNode(Node n, Hashtable par) {
            out.print(new StringBuffer("<h1 id='")
                      .append(((Element)n.getParentNode()).getAttribute("id"))
                      .append("-h1' class='adiv1'>Appendix ").toString());
            out.print(new StringBuffer()
                      .append(Util.makeAppendixIndicator(n.getParentNode(), null, 
                                                  null)).append(": ")
                      .toString());
            return true;
        }
        
        public String suffix() {
            return " (Non-Normative)</h1>\n";
        }
    }

    /**
     * Heading for the div2 sections of a note div1; the indicator is built with no ancestor table
     * and is followed by a single space.
     */
    class headDiv1Div2 extends DOMNodeHandlerBase {

        public String getMatchPattern() {
            return "div1[@role='note']/div2/head";
        }

        public boolean startNode(Node n, Hashtable par) {
            out.print(new StringBuffer("<h2 id='")
                      .append(((Element)n.getParentNode()).getAttribute("id"))
                      .append("-h2' class='adiv2'>").toString());
            out.print(new StringBuffer()
                      .append(Util.makeAppendixIndicator(n.getParentNode(), null, 
                                                  null)).append(' ')
                      .toString());
            return true;
        }
        
        public String suffix() {
            return "</h2>\n";
        }
    }


    class headDiv2 extends DOMNodeHandlerBase {
        
        /**
         * Ancestor names given to makeAppendixIndicator; headDiv3 and headDiv4 list theirs from
         * the nearest ancestor outward, so each deeper level adds one name.
         */
        String[] table = { "div1" };

        public String getMatchPattern() {
            return "div2/head";
        }

        public boolean startNode(Node n, Hashtable par) {
            out.print(new StringBuffer("<h2 id='")
                      .append(((Element)n.getParentNode()).getAttribute("id"))
                      .append("-h2' class='adiv2'>").toString());
            out.print(new StringBuffer().append(Util.makeAppendixIndicator(n.getParentNode(), table, null)).append(' ').toString());
            return true;
        }
        
        public String suffix() {
            return "</h2>\n";
        }
    }

    class headDiv3 extends DOMNodeHandlerBase {

        String[] table = { "div2", "div1" };

        public String getMatchPattern() {
            return "div3/head";
        }
        
        public boolean startNode(Node n, Hashtable par) {
            out.print(new StringBuffer("<h3 id='")
                      .append(((Element)n.getParentNode()).getAttribute("id"))
                      .append("-h3' class='adiv3'>").toString());
            out.print(new StringBuffer()
                      .append(Util.makeAppendixIndicator(n.getParentNode(), table, 
                                                  null)).append(' ')
                      .toString());
            return true;
        }
        
        public String suffix() {
            return "</h3>\n";
        }
    }

    class headDiv4 extends DOMNodeHandlerBase {

        String[] table = { "div3", "div2", "div1" };

        public String getMatchPattern() {
            return "div4/head";
        }

        public boolean startNode(Node n, Hashtable par) {
            out.print(new StringBuffer("<h4 id='")
                      .append(((Element)n.getParentNode()).getAttribute("id"))
                      .append("-h4' class='adiv4'>").toString());
            out.print(new StringBuffer()
                      .append(Util.makeAppendixIndicator(n.getParentNode(), table, 
                                                  null)).append(' ')
                      .toString());
            return true;
        }
        
        public String suffix() {
            return "</h4>\n";
        }
    }
}
