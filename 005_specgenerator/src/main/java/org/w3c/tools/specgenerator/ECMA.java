/*
 * Writes the ECMAScript binding description of one interface or exception element of a spec as
 * HTML definition-list fragments. generateAt is the entry point: it stores the writer and a
 * DOM-level flag taken from the spec title. It then prints, in order, constants and enumerators,
 * the inheritance note, exception components, attributes and functions, passing each entry to
 * generateConstant, generateAttribute, generateMethod or generateECMAFunction. mapType turns IDL
 * type names into ECMAScript names, and isECMAObjectType chooses between "an object that
 * implements the X interface" and "a X". generateAttribute and generateMethod read the flag that
 * generateAt sets, so generateAt must run first for the same spec.
 */
package org.w3c.tools.specgenerator;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tools.markup.xpath.XPathFactory;
import org.w3c.tools.markup.xpath.XPathProcessor;

public class ECMA { 

    /** PrintWriter */
    PrintWriter out;

    /** W3C Markup Processor */
    XPathProcessor proc =  XPathFactory.getDefaultProcessor();

    /** True if the spec title contains no "1" */
    private boolean notDOMLevel1;

    public ECMA() {
    }

    /**
     * Only "String", "Number", "char" and "Boolean" count as plain values. "Date" and every other
     * name, null included, count as an object type, so "Node" gives true and "Number" gives false.
     * "void" would also give true, which is why the callers check for "void" first.
     */
    public boolean isECMAObjectType(String methodType) {
        if ("String".equals(methodType)) {
            return false;
        } else if ("Date".equals(methodType)) {
            return true;
        } else if ("Number".equals(methodType)) {
            return false;
        } else if ("char".equals(methodType)) {
            return false;
        } else if ("Boolean".equals(methodType)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Util's ECMAScript binding table takes priority. If it has no entry, everything up to and
     * including the first "::" is dropped, so "a::b::C" becomes "b::C". A name without "::" is
     * returned unchanged.
     */
    public String mapType(String type) {
        // map purely-java types
        String altTypeName = Util.getECMAScriptTypeBinding(type);

        if (altTypeName != null) {
            return altTypeName;
        }

        int nsIndex = type.indexOf("::");

        if (nsIndex != -1) {
            return type.substring(nsIndex + 2);
        } 

        return type;
    }

    /**
     * Writes one <dt>/<dd> block for the interface, plus a separate constants block before it.
     * Typedefs, and groups that follow an exception, produce no output.
     */
    public void generateAt(Node n, PrintWriter writer) {
        boolean isException = false;
        Element e = (Element) n;
        out = writer;
        // True exactly when no '1' character appears anywhere in the spec title; for example,
        // "Level 2 Core" gives true.
        notDOMLevel1 = 
            SpecDTD.getSpecTitle(n.getOwnerDocument()).indexOf("1") == -1;

        // don't document exceptions in a DOM Level 1 spec.
        if ("exception".equals(n.getNodeName())) {
            isException = true;
            if (!notDOMLevel1) {
                // When the title contains a '1', an exception element produces no output at all.
                return;
            }
        }

        // don't document typedefs
        if ("typedef".equals(n.getNodeName()) || 
            ("group".equals(n.getNodeName()) &&
             proc.match(n, "*[preceding-sibling::exception]", n))) {
            // no-op
        } else {
            // Only reached for elements that are not typedefs and not groups preceded by an
            // exception; such a group's constants are printed below, together with its exception.
            String name = e.getAttribute("name");
            // The search reaches enum elements at any depth below the element, not only its direct
            // children.
            NodeList enumNodes = proc.selectNodes(n, 
                                                  ".//enum", 
                                                  n);
            NodeList constants = null;

            if (isException) {
                // For an exception, the constants come from the group that follows it as a
                // sibling. If there is no such group, constants stays null, and every use below
                // checks for that.
                Node constGroup = proc.getNode(n, "following-sibling::group", n);

                if (constGroup != null) {
                    constants = proc.selectNodes(constGroup, ".//constant", 
                                                 constGroup);
                }
            } else {
                constants = proc.selectNodes(n, ".//constant", n);
            }

            // output constants, if we've got any
            if ((constants != null && constants.getLength() > 0) || 
                enumNodes.getLength() > 0) {
                // The constructor-properties block is written only when there is at least one
                // constant or enumerator, and it is closed by the </dl></dd> at its end.
                out.println("<dt>Properties of the <b>" + name + 
                            "</b> Constructor function:</dt>");
                out.println("<dd>");
                out.println("<dl>");
                
                if (constants != null && constants.getLength() > 0) {
                    for (int i = 0 ; i < constants.getLength(); i++) {
                        Element constant = (Element) constants.item(i);
                        generateConstant(name, constant.getAttribute("name"),
                                         constant.getAttribute("value"), 
                                         out);
                    }
                }   

                // handle enums
                if (enumNodes.getLength() > 0) {
                    for (int i = 0; i < enumNodes.getLength(); i++) {
                        Element enumNode = (Element) enumNodes.item(i);
                        NodeList enumerators 
                            = enumNode.getElementsByTagName("enumerator");
                        for (int j = 0; j < enumerators.getLength(); j++) {
                            // Enumerators get consecutive values starting at 1, and the count
                            // restarts for each enum. j + 1 is added before it is joined to "", so
                            // j = 0 gives "1" and not "01".
                            generateConstant(name,
                                             ((Element)enumerators.item(j)).getAttribute("name"), 
                                             j + 1 + "", out);
                        }  
                    }
                }

                out.println("</dl></dd>");
            } 

            // handle interface
            // handle attributes
            boolean generatedTitle = false;

            // check to see if we have a functional interface

            boolean functionalInterface = "ecmascript-function".equals(e.getAttribute("role"));

            // NodeFilter doesn't have the 'role' attribute set, so we have to
            // special-case around this
            if ("NodeFilter".equals(name)) { 
                // Returns before the interface <dd> is opened, so no closing tags are owed for
                // this entry; its attributes and methods are not listed.
                out.println("<dt><b>" + name + "</b> function:</dt>");
                out.println("<dd>This function returns a <b>Number</b>. The parameter is an object that implements the <b>Node</b> interface.</dd>");
                return;
            } else if (functionalInterface) { 
                out.println("<dt><b>" + name + "</b> function:</dt>");
            } else {
                out.println("<dt>Objects that implement the <b>" + name + 
                            "</b> interface:</dt>");
            }

            // we want this to be in a definition list.
            out.println("<dd>");

            NodeList attributes = proc.selectNodes(n, ".//attribute", n);
            NodeList methods = proc.selectNodes(n, ".//method", n);
            // Stays null for anything other than an exception; each later use tests isException
            // first, so the && stops before components is read.
            NodeList components = null;

            if (isException) {
                components = proc.selectNodes(n, ".//component", n);
            }

            // generatedTitle is true while no <dl> has been opened yet. Inheriting opens a <dl> at
            // once and leaves the flag false. Otherwise each section below opens the <dl> once and
            // clears the flag, and the close near the end is written only if a <dl> was opened.
            if (e.hasAttribute("inherits")) {
                out.print("<dl>\n" + 
                          "<dt>Objects that implement the <b>" + name + 
                          "</b> interface have all properties " +
                          "and functions of the <b>" + 
                          mapType(e.getAttribute("inherits")) + 
                          "</b> interface");

                // The "as well as" clause is added only if at least one attribute, method or
                // exception component will be listed below.
                if (attributes.getLength() > 0 || 
                    methods.getLength() > 0 || 
                    (isException && components.getLength() > 0)) {
                    out.print(" as well as the properties and functions " +
                               "defined below");
                }

                out.println(".</dt>");
            } else {
                // we haven't put out a title as we don't inherit, so this one 
                // is true
                generatedTitle = true;
            }

            // Exception components are listed in the same "Properties of objects" wording as
            // attributes, and their type comes from the text of the typename child rather than
            // from a type attribute.
            if (isException && components.getLength() > 0) {
                if (generatedTitle) {
                    out.println("<dl>");
                    generatedTitle = false;
                }

                out.println("<dt>Properties of objects that implement the <b>" +
                            name  + "</b> interface:</dt>");
                out.println("<dd><dl>");

                for (int j = 0; j < components.getLength(); j++) {
                    Element component = (Element) components.item(j);
                    String compName = component.getAttribute("name");
                    String type = mapType(Util.getAllText
                                          (proc.getNode(component, "child::typename", 
                                                        component), null));

                    // attributes...
                    out.println("<dt><b>" + compName + "</b></dt>\n<dd>");
                    out.println(" This property is ");
                    
                    // An object type produces "an object that implements the <b>T</b> interface.";
                    // a plain type produces "a <b>T</b>.".
                    if (isECMAObjectType(type)) {
                        out.print("an object that implements the <b>" + 
                                  type + "</b> interface.</dd>");
                    } else {
                        out.print("a <b>" + type + "</b>.</dd>");
                    }
                }

                out.println("</dl></dd>");
            }
            
            if (attributes.getLength() > 0) {
                if (generatedTitle) {
                    out.println("<dl>");
                    generatedTitle = false;
                }

                out.println("<dt>Properties of objects that implement the <b>" +
                            name  + "</b> interface:</dt>");
                out.println("<dd><dl>");

                for (int j = 0; j < attributes.getLength(); j++) {
                    Element attr = (Element) attributes.item(j);
                    
                    // Attributes with role java-only are left out of the ECMAScript binding.
                    if (!"java-only".equals(attr.getAttribute("role"))) {
                        generateAttribute(name, attr, attr.getAttribute("name"),
                                          mapType(attr.getAttribute("type")),
                                          out);
                    }
                }

                out.println("</dl></dd>");
            }
            
            // A functional interface with exactly one method is described as the function itself,
            // with no method heading. With any other method count it falls through to the normal
            // function list.
            if (functionalInterface && methods.getLength() == 1) {
                // exception: functional interface, so we don't display 
                // a method title
                Element method = (Element) methods.item(0);
                generateECMAFunction(name, method, method.getAttribute("name"),
                                     mapType(Util.getAllText(method, 
                                                             "./returns/@type")),
                                     out);
            } else {
                if (methods.getLength() > 0) {
                    if (generatedTitle) {
                        out.println("<dl>");
                        generatedTitle = false;
                    }

                    out.println("<dt>Functions of objects that implement the <b>" +
                                name  + "</b> interface:</dt>");
                    out.println("<dd><dl>");
                    
                    for (int j = 0; j < methods.getLength(); j++) {
                        Element method = (Element) methods.item(j);

                        // As with attributes, methods with role java-only are left out.
                        if (!"java-only".equals(method.getAttribute("role"))) {
                            generateMethod(name, method, 
                                           method.getAttribute("name"),
                                           mapType(Util.getAllText(method, 
                                                                   "./returns/@type")),
                                           out);
                        }
                    }

                    out.println("</dl></dd>");
                }
            }
            
            // Closes the <dl> only if one of the branches above opened it; with no inheritance and
            // no sections, none was opened and nothing is closed.
            if (!generatedTitle) {
                out.println("</dl>");
            }

            out.println("</dd>");
        }
    }

    /**
     * For example, interface "Node", constant "ELEMENT_NODE" and value "1" give the term
     * Node.ELEMENT_NODE and "The value of the constant Node.ELEMENT_NODE is 1.".
     */
    public void generateConstant(String interfaceName, String constName, 
                                 String value, PrintWriter out) {
                
        out.println("<dt><b>" + interfaceName + '.' + constName + 
                           "</b></dt>\n<dd>");
        out.println("The value of the constant <b>" + interfaceName +
                           '.' + constName + "</b> is <b>" + 
                           value + "</b>.</dd>");
    }

    /**
     * Builds one sentence from pieces. For example, a readonly="yes" attribute of type Node gives
     * "This read-only property is an object that implements the <b>Node</b> interface". Raises
     * clauses are added only when the notDOMLevel1 field, set by generateAt, is true.
     */
    public void generateAttribute(String interfaceName, Element e,
                                  String attrName, String attrType, 
                                  PrintWriter out) {
        
        out.println("<dt><b>" + attrName + "</b></dt>\n<dd>");
        
        out.print( "This ");
        
        if ("yes".equals(e.getAttribute("readonly"))) {
            out.print("read-only ");
        }
        
        out.print( "property is ");
        
        if (isECMAObjectType(attrType)) {
            out.print("an object that implements the <b>" + 
                      attrType + "</b> interface");
        } else {
            out.print("a <b>" + attrType + "</b>");
        }
        
        if (notDOMLevel1) {
            Node setRaises = proc.getNode(e, "child::setraises", e);
            Node getRaises = proc.getNode(e, "child::getraises", e);
            NodeList setExceptions = null, getExceptions = null;
            
            if (setRaises != null) {
                setExceptions = proc.selectNodes(setRaises, "exception", setRaises);
            }
            
            if (getRaises != null) {
                getExceptions = proc.selectNodes(getRaises, "exception", getRaises);
            }
            
            // If there are both setter and getter exceptions, the setter clause begins with a
            // comma so that the getter clause's " and can raise" ends the sentence. With only
            // setter exceptions, the setter clause itself begins with " and".
            if (setExceptions != null && setExceptions.getLength() != 0) {
                if (getExceptions != null && 
                    getExceptions.getLength() != 0) {
                    out.print(", can raise an object that implements <b>");
                } else { 
                    out.print(" and can raise an object that implements <b>"); 
                }
                
                // The do-while runs at least once, which the length check above allows. The
                // separator goes only between names, so X and Y give X</b> interface or a <b>Y.
                int k = 0;
                
                do {
                    out.print(((Element)setExceptions.item(k++)).getAttribute("name"));
                    
                    if (k != setExceptions.getLength()) {
                        out.print("</b> interface or a <b>");
                    }
                } while (k != setExceptions.getLength());
                
                out.print("</b> interface on setting");
            }
            
            if (getExceptions != null && 
                getExceptions.getLength() != 0) {
                out.print(" and can raise an object that implements the <b>");
                
                int k = 0;
                
                do {
                    out.print(((Element)getExceptions.item(k++)).getAttribute("name"));
                    
                    if (k != getExceptions.getLength()) {
                        out.print("</b> interface or the <b>");
                    }
                } while (k != getExceptions.getLength());
                
                out.print("</b> interface on retrieval");
            }
        }
        
        out.println(".</dd>");
    }

    /**
     * The signature lists parameter names only, comma-separated and without types; for example,
     * parameters a and b give "foo(a, b)". Each parameter's type is given afterwards in a separate
     * <br> sentence.
     */
    public void generateMethod(String interfaceName, Element e, 
                               String methodName, 
                               String methodType, 
                               PrintWriter out) {
        out.print("<dt><b>" + methodName + '(');
        NodeList parameters = proc.selectNodes(e, "./parameters/param", e);

        for (int k = 0; k < parameters.getLength(); k++) {
            if (k != 0) {
                out.print(", ");
            }

            out.print(((Element)parameters.item(k)).getAttribute("name"));
        }

        out.println(")</b></dt>");

        // "void" is tested first because isECMAObjectType would class it as an object type.
        if ("void".equals(methodType)) {
            out.println("<dd>This function has no return value.");
        } else if (isECMAObjectType(methodType)) {
            out.print("<dd>This function returns an object that implements the <b>" +
                      methodType + "</b> interface.");
        } else {
            out.print("<dd>This function returns a <b>" + methodType + "</b>.");
        }

        for (int k = 0; k < parameters.getLength(); k++) {
            Element param = (Element) parameters.item(k);
            String paramType = mapType(param.getAttribute("type"));

            out.print("<br>The <b>" + param.getAttribute("name") + 
                       "</b> parameter is ");
            if (isECMAObjectType(paramType)) {
                out.println("an object that implements the <b>" + paramType + 
                                   "</b> interface.");
            } else {
                out.println("a <b>" + paramType + "</b>.");
            }

        }

        // Raised exceptions are listed only when notDOMLevel1 is true, and they are joined the
        // same way as in generateAttribute.
        if (notDOMLevel1) {
            Node raises = proc.getNode(e, "child::raises", e);
            NodeList exceptions = null;

            if (raises != null) {
                exceptions = proc.selectNodes(raises, "exception", raises);
            }

            if (exceptions != null && exceptions.getLength() != 0) {
                out.print("<br>This function can raise an object that implements the <b>");

                int k = 0;
                
                do {
                    out.print(((Element)exceptions.item(k++)).getAttribute("name"));

                    if (k != exceptions.getLength()) {
                        out.print("</b> interface or the <b>");
                    }
                } while (k != exceptions.getLength());

                out.print("</b> interface.");
            }

        }

        // These notes depend only on the method name, so any interface with an item or namedItem
        // method gets them.
        if ("item".equals(methodName)) {
            out.println("<br><b>Note:</b> This object can also be dereferenced using square bracket notation (e.g. obj[1]). Dereferencing with an integer <b>index</b> is equivalent to invoking the <b>item</b> function with that index.");
        }

        if ("namedItem".equals(methodName)) {
            out.println("<br><b>Note:</b> This object can also be dereferenced using square bracket notation (e.g. obj[\"foo\"]). Dereferencing using a string index is equivalent to invoking the <b>namedItem</b> function with that index.");
        }

        out.println("</dd>");
    }

    /**
     * Writes only a <dd>, with no <dt> or signature, because the interface heading already names
     * the function. Unlike generateMethod, it lists raised exceptions whatever the DOM level.
     */
    public void generateECMAFunction(String interfaceName, Element e,
                                     String methodName, String methodType, 
                                     PrintWriter out) {
        // only display return value
        if ("void".equals(methodType)) {
            out.println("<dd>This function has no return value.");
        } else if (isECMAObjectType(methodType)) {
            out.print("<dd>This function returns an object that implements the <b>" +
                      methodType + "</b> interface.");
        } else {
            out.print("<dd>This function returns a <b>" + methodType + "</b>.");
        }

        // and parameter
        NodeList parameters = proc.selectNodes(e, "./parameters/param", e);

        // A single parameter is just "The parameter"; with two or more, each one gets an ordinal
        // word.
        if (parameters.getLength() == 1) {
            // special-case a single parameter
            String paramType = mapType(((Element)parameters.item(0)).getAttribute("type"));
            
            out.print(" The parameter is ");
            if (isECMAObjectType(paramType)) {
                out.println("an object that implements the <b>" + paramType + 
                                   "</b> interface.");
            } else {
                out.println("a <b>" + paramType + "</b>.");
            }
        } else {
            for (int k = 0; k < parameters.getLength(); k++) {
                String paramType = mapType(((Element)parameters.item(k)).getAttribute("type"));
                
                out.print(" The ");

                // Ordinal words cover only the first five parameters, so a sixth parameter reads
                // "The parameter is".
                if (k == 0) {
                    out.print("first ");
                } else if (k == 1) {
                    out.print("second ");
                } else if (k == 2) {
                    out.print("third ");
                } else if (k == 3) {
                    out.print("fourth ");
                } else if (k == 4) {
                    out.print("fifth ");
                }
                
                out.print("parameter is ");
                
                if (isECMAObjectType(paramType)) {
                    out.println("an object that implements the <b>" + paramType + 
                                       "</b> interface.");
                } else {
                    out.println("a <b>" + paramType + "</b>.");
                }
            }
        }

        // and raises
        Node raises = proc.getNode(e, "child::raises", e);
        NodeList exceptions = null;

        if (raises != null) {
            exceptions = proc.selectNodes(raises, "exception", raises);
        }

        // The names are joined as in generateMethod; the do-while is reached only when the list is
        // not empty.
        if (exceptions != null && exceptions.getLength() != 0) {
            out.print("<br>This function can raise an object that implements the <b>");
            
            int k = 0;
            
            do {
                out.print(((Element)exceptions.item(k++)).getAttribute("name"));
                
                if (k != exceptions.getLength()) {
                    out.print("</b> interface or the <b>");
                }
            } while (k != exceptions.getLength());
            
            out.print("</b> interface.");
        }

        // Closes the <dd> that one of the return-value branches above opened.
        out.println("</dd>");
    }

}
