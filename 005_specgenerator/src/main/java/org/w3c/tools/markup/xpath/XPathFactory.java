package org.w3c.tools.markup.xpath;

/**
 * Hands out the shared processor, so that every caller uses one pattern cache.
 */
public class XPathFactory {

    static XPathProcessor processor = new XPathProcessor();

    public static XPathProcessor getDefaultProcessor() {
        return processor;
    }
}
