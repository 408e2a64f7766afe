package org.w3c.tools.specgenerator;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tools.markup.xpath.XPathFactory;
import org.w3c.tools.markup.xpath.XPathProcessor;

/**
 * Text, file, link and page helpers shared by the generators. initialize fills the tables from
 * the spec before any page is written.
 */
public class Util {

    static XPathProcessor proc = XPathFactory.getDefaultProcessor();

    /** True when the back matter holds a div1 with role "index" */
    public static boolean index = false;

    /** True when the back matter holds a div1 with role "object-index" */
    public static boolean objectIndex = false;

    /** File name by id, and of "-IndexFile-" and "-ObjectIndexFile-" */
    static Hashtable files = new Hashtable();

    /** File names of the generated pages, in reading order */
    static Vector pages = new Vector();

    /** Links by definition name or "Interface.member" */
    static Hashtable urls = new Hashtable();

    /**
     * Fills the tables from doc: the page of each id, the pages in reading order (the back
     * matter's div1 and inform-div1), the index pages and the link of each definition.
     */
    public static void initialize(Document doc) {
        files.clear();
        pages.clear();
        urls.clear();

        NodeList ids = proc.selectNodes(doc, "//*[@id]", doc);
        for (int i = 0; i < ids.getLength(); i++) {
            Element e = (Element) ids.item(i);
            Element page = findPage(e);
            if (page != null) {
                files.put(e.getAttribute("id"), SpecDTD.getSuitableFileName(page));
            }
        }

        NodeList back = proc.selectNodes(doc, "/spec/back/div1 | /spec/back/inform-div1", doc);
        for (int i = 0; i < back.getLength(); i++) {
            pages.addElement(SpecDTD.getSuitableFileName((Element) back.item(i)));
        }

        Element indexDiv = (Element) proc.getNode(doc, "/spec/back/div1[@role='index']", doc);
        index = indexDiv != null;
        if (index) {
            files.put("-IndexFile-", SpecDTD.getSuitableFileName(indexDiv));
        }
        indexDiv = (Element) proc.getNode(doc, "/spec/back/div1[@role='object-index']", doc);
        objectIndex = indexDiv != null;
        if (objectIndex) {
            files.put("-ObjectIndexFile-", SpecDTD.getSuitableFileName(indexDiv));
        }

        NodeList defs = proc.selectNodes(doc, "//definitions//*[@name and @id]"
            + "[self::interface or self::exception or self::typedef or self::attribute"
            + " or self::method or self::constant]", doc);
        for (int i = 0; i < defs.getLength(); i++) {
            Element def = (Element) defs.item(i);
            Element page = findPage(def);
            if (page == null) {
                continue;
            }
            String key = def.getAttribute("name");
            Element iface = (Element) findAncestor(def, "interface");
            if (iface != null) {
                key = iface.getAttribute("name") + "." + key;
            }
            urls.put(key, new NodeLink(SpecDTD.getSuitableFileName(page),
                                       def.getAttribute("id")));
        }
    }

    /** The div1 or inform-div1 holding e (or e itself), whose page e lies on */
    static Element findPage(Element e) {
        Node n = e;
        while (n != null && !"div1".equals(n.getNodeName())
               && !"inform-div1".equals(n.getNodeName())) {
            n = n.getParentNode();
        }
        return (Element) n;
    }

    /**
     * The text under node, or with an xpath the text of every node it selects from node. Never
     * null: no node gives "".
     */
    public static String getAllText(Node node, String xpath) {
        if (node == null) {
            return "";
        }
        if (xpath == null) {
            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                node = ((Document) node).getDocumentElement();
            }
            String text = node.getTextContent();
            return text == null ? "" : text;
        }
        StringBuffer text = new StringBuffer();
        NodeList nodes = proc.selectNodes(node, xpath, node);
        for (int i = 0; i < nodes.getLength(); i++) {
            text.append(getAllText(nodes.item(i), null));
        }
        return text.toString();
    }

    /** @return the page name holding id, or null */
    public static String getFileName(String id) {
        return (String) files.get(id);
    }

    /**
     * @param relation "previous" or "next"
     * @return the page before or after file in reading order, or null
     */
    public static NodeLink getRelatedItem(String file, String relation) {
        int i = pages.indexOf(file);
        if (i == -1) {
            return null;
        }
        i += "previous".equals(relation) ? -1 : 1;
        if (i < 0 || i >= pages.size()) {
            return null;
        }
        return new NodeLink((String) pages.elementAt(i), null);
    }

    public static void generateHtmlHead(Document doc, PrintWriter out, String title,
                                        String w3cStrip, String pubDate,
                                        NodeLink prev, NodeLink next,
                                        boolean objectIndexExists, boolean indexExists) {
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\">");
        out.println("<html lang='en'>\n<head>");
        out.println("<title>" + escape(SpecDTD.getSpecTitle(doc)) + ": "
                    + escape(title.trim()) + "</title>");
        out.println("</head>\n<body>");
        generateNavigation(out, prev, next, objectIndexExists, indexExists);
        out.println("<hr>");
        out.println("<p class='w3c-strip'>" + escape(w3cStrip) + " " + escape(pubDate) + "</p>");
    }

    public static void generateHtmlTail(Document doc, PrintWriter out,
                                        NodeLink prev, NodeLink next,
                                        boolean objectIndexExists, boolean indexExists) {
        out.println("<hr>");
        generateNavigation(out, prev, next, objectIndexExists, indexExists);
        out.println("</body>\n</html>");
    }

    static void generateNavigation(PrintWriter out, NodeLink prev, NodeLink next,
                                   boolean objectIndexExists, boolean indexExists) {
        out.print("<div class='navbar'>");
        if (prev != null) {
            out.print("<a href='" + prev.getLink() + "'>previous</a> ");
        }
        if (next != null) {
            out.print("<a href='" + next.getLink() + "'>next</a> ");
        }
        if (objectIndexExists) {
            out.print("<a href='" + getFileName("-ObjectIndexFile-") + ".html'>object index</a> ");
        }
        if (indexExists) {
            out.print("<a href='" + getFileName("-IndexFile-") + ".html'>index</a>");
        }
        out.println("</div>");
    }

    /** @return day, month and year of the header's pubdate, e.g. "17 December 2026" */
    public static String getPubDate(Document doc) {
        StringBuffer date = new StringBuffer();
        String[] parts = { "day", "month", "year" };
        for (int i = 0; i < parts.length; i++) {
            String part = getAllText(doc, "/spec/header/pubdate/" + parts[i]).trim();
            if (part.length() > 0) {
                date.append(date.length() > 0 ? " " : "").append(part);
            }
        }
        return date.toString();
    }

    /**
     * The appendix number of div: a letter for a div1 (role-less div1 and inform-div1 are
     * lettered in order, a div1 with a role gets none), else its position among its like
     * siblings, preceded by the numbers of the ancestors named in table, nearest first.
     * E.g. "A", "A.1", "A.1.2". A null separator stands for ".".
     */
    public static String makeAppendixIndicator(Node div, String[] table, String separator) {
        if (separator == null) {
            separator = ".";
        }
        String result = divisionNumber(div);
        Node n = div;
        for (int i = 0; table != null && i < table.length; i++) {
            n = findAncestor(n, table[i]);
            if (n == null) {
                break;
            }
            String number = divisionNumber(n);
            if (number.length() > 0) {
                result = number + separator + result;
            }
        }
        return result;
    }

    static String divisionNumber(Node div) {
        String name = div.getNodeName();
        int count = 0;
        if ("div1".equals(name) || "inform-div1".equals(name)) {
            if (((Element) div).getAttribute("role").length() > 0) {
                return "";
            }
            for (Node n = div.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
                if ("inform-div1".equals(n.getNodeName()) || ("div1".equals(n.getNodeName())
                    && ((Element) n).getAttribute("role").length() == 0)) {
                    count++;
                }
            }
            return String.valueOf((char) ('A' + count));
        }
        for (Node n = div; n != null; n = n.getPreviousSibling()) {
            if (name.equals(n.getNodeName())) {
                count++;
            }
        }
        return String.valueOf(count);
    }

    /** @return the ECMAScript type of an IDL type, or null when it keeps its name */
    public static String getECMAScriptTypeBinding(String type) {
        if ("DOMString".equals(type)) {
            return "String";
        } else if ("boolean".equals(type)) {
            return "Boolean";
        } else if ("DOMTimeStamp".equals(type)) {
            return "Date";
        } else if ("short".equals(type) || "unsigned short".equals(type)
                   || "long".equals(type) || "unsigned long".equals(type)
                   || "long long".equals(type) || "unsigned long long".equals(type)
                   || "float".equals(type) || "double".equals(type)) {
            return "Number";
        }
        return null;
    }

    /** The copyright notice of the spec's publication year, as an IDL comment */
    public static String getW3CCopyright(Node node) {
        String year = getAllText(node, "/spec/header/pubdate/year").trim();
        return "/*\n * Copyright (c) " + year
            + " World Wide Web Consortium. All Rights Reserved.\n */";
    }

    /** @return the link of a definition name or of "Interface.member", or null */
    public static NodeLink getURL(String name) {
        return (NodeLink) urls.get(name);
    }

    /** @return s followed by spaces up to length; a longer s is not cut */
    public static String padString(String s, int length) {
        StringBuffer padded = new StringBuffer(s);
        while (padded.length() < length) {
            padded.append(' ');
        }
        return padded.toString();
    }

    /** @return the nearest ancestor of node named name, or null */
    public static Node findAncestor(Node node, String name) {
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    /** s with '&', '<' and '>' written as entities */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
