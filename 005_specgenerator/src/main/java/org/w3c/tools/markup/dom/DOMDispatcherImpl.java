/*
 * Handlers are tried in insertion order against each node through the default XPath processor;
 * process starts a depth-first walk with one fresh Hashtable that every handler call of that walk
 * shares.
 */
package org.w3c.tools.markup.dom;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.tools.markup.xpath.XPathFactory;
import org.w3c.tools.markup.xpath.XPathProcessor;

/**
 * The first handler added wins. A node no handler matches prints nothing and its children are
 * dispatched; text is printed only by a handler.
 */
public class DOMDispatcherImpl implements DOMDispatcher {

    XPathProcessor proc = XPathFactory.getDefaultProcessor();

    Vector handlers = new Vector();

    public void addHandler(DOMNodeHandler handler) {
        handlers.addElement(handler);
    }

    public void process(Node node, PrintWriter out) {
        dispatch(node, out, new Hashtable());
    }

    void dispatch(Node node, PrintWriter out, Hashtable ctx) {
        DOMNodeHandler handler = null;
        // The loop stops at the first match, so a later handler whose pattern also matches never
        // sees the nodes an earlier one takes.
        for (int i = 0; i < handlers.size() && handler == null; i++) {
            DOMNodeHandler h = (DOMNodeHandler) handlers.elementAt(i);
            if (proc.match(node, h.getMatchPattern(), node)) {
                handler = h;
            }
        }

        if (handler == null) {
            dispatchChildren(node, out, ctx);
            return;
        }

        out.print(handler.prefix());
        // Children are walked only when startNode returns true; endNode and the suffix run either
        // way, so every printed prefix is followed by its suffix.
        if (handler.startNode(node, ctx)) {
            dispatchChildren(node, out, ctx);
        }
        handler.endNode(node, ctx);
        out.print(handler.suffix());
    }

    void dispatchChildren(Node node, PrintWriter out, Hashtable ctx) {
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            dispatch(child, out, ctx);
        }
    }
}
