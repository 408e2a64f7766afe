package org.w3c.tools.specgenerator;

/**
 * A link to a generated page, or to an id on it.
 */
public class NodeLink {

    /** Page name without ".html" */
    String file;

    /** Target id on the page, or null for the page itself */
    String id;

    public NodeLink(String file, String id) {
        this.file = file;
        this.id = id;
    }

    /** @return e.g. "core.html#ID-Node", or "core.html" without an id */
    public String getLink() {
        if (id == null) {
            return file + ".html";
        }
        return file + ".html#" + id;
    }
}
