package org.w3c.tools.markup.dom;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * A handler that prints nothing and descends. Its pattern is the simple class name less a
 * trailing '_', so a class named enum_ matches the element enum.
 */
public class DOMNodeHandlerBase implements DOMNodeHandler {

    public String getMatchPattern() {
        String name = getClass().getSimpleName();
        if (name.endsWith("_")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    public String prefix() {
        return "";
    }

    public String suffix() {
        return "";
    }

    public boolean startNode(Node node, Hashtable ctx) {
        return true;
    }

    public void endNode(Node node, Hashtable ctx) {
    }
}
