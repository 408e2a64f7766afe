package org.w3c.tools.specgenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the generators know of the spec's document type.
 */
public class SpecDTD {

    /** When true, IDL modules are also written as .idl files */
    public static boolean binding = false;

    /**
     * The element's id, or with none its name and position among its like siblings ("div1-2"),
     * with every character that does not suit a file name turned into '_'.
     */
    public static String getSuitableFileName(Element e) {
        String name = e.getAttribute("id");
        if (name.length() == 0) {
            int position = 1;
            for (Node n = e.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
                if (n.getNodeName().equals(e.getNodeName())) {
                    position++;
                }
            }
            name = e.getNodeName() + "-" + position;
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The title of the spec's header alone, without its version, e.g. "Document Object Model
     * (DOM) Level 1".
     */
    public static String getSpecTitle(Document doc) {
        return Util.getAllText(doc, "/spec/header/title").trim();
    }
}
