package org.w3c.tools.specgenerator;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the back matter pages of a spec, with its IDL and ECMAScript binding:
 * SpecGenerator [-binding] spec.xml outdir
 */
public class SpecGenerator {

    public static void main(String[] args) throws Exception {
        int i = 0;
        boolean binding = false;
        if (args.length > 0 && "-binding".equals(args[0])) {
            binding = true;
            i++;
        }
        if (args.length - i != 2) {
            System.err.println("Usage: SpecGenerator [-binding] spec.xml outdir");
            System.exit(2);
        }

        // The spec's DTD is neither fetched nor read, so id attributes are marked as IDs here.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setCoalescing(true);
        Document doc = factory.newDocumentBuilder().parse(new File(args[i]));
        NodeList elements = doc.getElementsByTagName("*");
        for (int j = 0; j < elements.getLength(); j++) {
            Element e = (Element) elements.item(j);
            if (e.hasAttribute("id")) {
                e.setIdAttribute("id", true);
            }
        }

        SpecDTD.binding = binding;
        Util.initialize(doc);
        new File(args[i + 1]).mkdirs();
        new Back().generateToDirectory(doc, args[i + 1]);
    }
}
