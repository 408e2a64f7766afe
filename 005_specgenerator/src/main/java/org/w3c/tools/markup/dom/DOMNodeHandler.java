package org.w3c.tools.markup.dom;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Output for the nodes matching one XSLT pattern. The dispatcher prints prefix, calls startNode,
 * walks the children when startNode returns true, calls endNode and prints suffix.
 */
public interface DOMNodeHandler {

    /** XSLT pattern of the nodes this handler takes, e.g. "div2/head" */
    String getMatchPattern();

    String prefix();

    String suffix();

    /** @return true to have the children of node dispatched */
    boolean startNode(Node node, Hashtable ctx);

    void endNode(Node node, Hashtable ctx);
}
