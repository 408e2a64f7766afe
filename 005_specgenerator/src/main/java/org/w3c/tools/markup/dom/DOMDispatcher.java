package org.w3c.tools.markup.dom;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Walks a DOM tree and hands each node to the first added handler whose pattern matches it.
 */
public interface DOMDispatcher {

    void addHandler(DOMNodeHandler handler);

    /** Dispatches node itself, then its children; prefixes and suffixes go to out. */
    void process(Node node, PrintWriter out);
}
