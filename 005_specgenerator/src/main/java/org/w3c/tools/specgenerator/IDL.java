/*
 * Turns a spec document's interface definitions into IDL module text, written into the HTML
 * listing and, when SpecDTD.binding is set, also into a separate .idl file. generateIDLModules
 * finds GENERATE-IDL processing instructions and hands each referenced section to
 * generateIDLModule. That method parses the file, prefix and import settings and collects typedef
 * and exception names. It orders interfaces with sortDecls, derives forward declarations with
 * computeFwdDecls, then writes the module once per output through generateAt. The inner handler
 * classes share the outer fields out, indent, column, inhtml, raises, exceptions and firstImport,
 * so each handler that adds two spaces of indent on start must remove them on end.
 */
package org.w3c.tools.specgenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.tools.markup.dom.DOMDispatcher;
import org.w3c.tools.markup.dom.DOMDispatcherImpl;
import org.w3c.tools.markup.dom.DOMNodeHandlerBase;
import org.w3c.tools.markup.xpath.XPathFactory;
import org.w3c.tools.markup.xpath.XPathProcessor;

public class IDL {
    /**
     * Run of spaces; raises clauses take the first 40 characters to start at a fixed column, so it
     * must stay at least 40 long.
     */
    static String repeatstr = "                                                                                            ";

    /**
     * Current line prefix, grown by two spaces when a block opens and cut by two when it closes;
     * generateIDLModule resets it to two spaces for each output pass.
     */
    String         indent  = "";
    /**
     * Width of a method's text up to the first parameter, set by the method handler and used by
     * param to line up later parameters under the first.
     */
    int            column  = 1;
    /**
     * True while writing the HTML listing, where names get anchor markup and angle brackets are
     * escaped; false while writing the .idl file.
     */
    boolean        inhtml  = true;

    /**
     * Set when a raises clause is printed; cleared when an attribute or constant starts, so the
     * attribute's endNode knows whether to add a blank line.
     */
    boolean raises = false;

    /**
     * Exception names defined in the current module's definitions, refilled per module; raises
     * references to these stay unqualified, all others get the firstImport prefix.
     */
    HashSet         exceptions  = new HashSet();

    /**
     * Module named by the first token of the include list; used to qualify imported typedef
     * aliases and exceptions. It is set anew for each module, and null when a module has an empty
     * include list.
     */
    String firstImport = null;

    /**
     * Writer that every handler prints to; switched between the .idl file and the HTML listing by
     * generateIDLModule and reset by generateAt.
     */
    PrintWriter out;
    XPathProcessor proc = XPathFactory.getDefaultProcessor();
    /**
     * Rebuilt on each generateAt call; the exception handler reuses it to process a group that
     * follows an exception.
     */
    DOMDispatcher dispatcher;

    /**
     * Returns the typedef elements followed by the interfaces, ordered so an interface comes after
     * any interface it inherits from in the same tree. Example: A inherits B, B inherits an
     * outside name Ext, A listed first. First pass defers both, since neither B nor Ext is
     * handled. Second pass only defers on names still waiting: A waits for B, B goes out. Third
     * pass emits A. Result: B, A.
     */
    public LinkedList sortDecls(Node node) {
        int i=0;
        LinkedList fwddecls = new LinkedList(); // forwards
        LinkedList handled = new LinkedList();
        LinkedList sorted = new LinkedList();

        NodeList typedefs = proc.selectNodes(node,
                                             ".//definitions/typedefs", node);
        // Typedef names count as handled so that an inherits token naming one never holds an
        // interface back.
        for (i=0; i < typedefs.getLength(); i++) {
            Element typedef = (Element)typedefs.item(i);
            handled.addLast(typedef.getAttribute("name"));
            sorted.addLast(typedef);
        }

        NodeList interfaces = proc.selectNodes(node,
                                               ".//definitions/interface",
                                               node);
        for (i=0; i < interfaces.getLength(); i++) {
            Element iface = (Element)interfaces.item(i);

            boolean fwd = false;
            // First pass: any inherits token not yet handled defers the interface, including bases
            // that are not in this tree at all.
            StringTokenizer st = new StringTokenizer(iface.getAttribute("inherits"));
            while (st.hasMoreTokens()) {
                String token = st.nextToken();

                if (!handled.contains(token)) {
                    fwd=true;
                    break;
                }
            }

            // Deferred interfaces are kept in their document order and retried in the loop below.
            if (fwd) {
                fwddecls.addLast(iface);
            } else {
                handled.addLast(iface.getAttribute("name"));
                sorted.addLast(iface);
            }
        }

        while (!fwddecls.isEmpty()) {
            // Each pass splits the waiting interfaces into those emitted now and those carried
            // into the next pass.
            LinkedList fwddecls2 = new LinkedList();
            LinkedList fwdnames = new LinkedList();
            // Names of all interfaces still waiting; only these can hold an interface back from
            // now on, so outside bases stop blocking after the first pass.
            Iterator iter = fwddecls.iterator();
            while (iter.hasNext()) {
                fwdnames.addLast(((Element)iter.next()).getAttribute("name"));
            }
            iter = fwddecls.iterator();

            while (iter.hasNext()) {
                boolean fwd = false;
                Element iface = (Element)iter.next();

                StringTokenizer st = new StringTokenizer(iface.getAttribute("inherits"));
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();

                    // Defers only while the base is itself still waiting; an interface whose bases
                    // are handled or outside the tree is emitted.
                    if (!handled.contains(token) && fwdnames.contains(token)) {
                        fwd=true;
                        break;
                    }
                }

                if (fwd) {
                    fwddecls2.addLast(iface);
                } else {
                    handled.addLast(iface.getAttribute("name"));
                    sorted.addLast(iface);
                }
            }

            // No interface came out in a whole pass, which means the waiting ones inherit from
            // each other in a cycle; they are dropped from the result rather than looping forever.
            if (fwddecls.size() == fwddecls2.size()) {
                System.err.println("[ERROR] infinite loop in inheritance diagram, punting... !!!");
                fwddecls.clear();
                break;
            } else {
                fwddecls = fwddecls2;
            }
        }

        return sorted;
    }

    /**
     * Returns a two-element list. The first element holds interface names that are used before
     * their own declaration. The second holds names that are neither interfaces, built-in types
     * nor typedefs, and so must come from the imported module. Names with "::" are already
     * qualified and skipped. The caller's typedefs set also gains every typedef nested inside an
     * interface.
     */
    public LinkedList computeFwdDecls(LinkedList interfaces, HashSet typedefs ) {
        // Starts as the primitive type names and grows by each interface name as it is reached, so
        // a name seen before its interface is reached lands in types.
        HashSet builtins = new HashSet();
        builtins.add("boolean");
        builtins.add("unsigned long");
        builtins.add("long");
        builtins.add("unsigned short");
        builtins.add("short");
        builtins.add("void");
        builtins.add("float");
        builtins.add("double");
        builtins.add("Object");

        LinkedList types = new LinkedList();

        Iterator iter = interfaces.iterator();
        while (iter.hasNext()) {
            Element iface = (Element)iter.next();
            builtins.add(iface.getAttribute("name"));

            // scan for all references, those not immediately defined in
            // this file are going to need forward decls
            StringTokenizer st = new StringTokenizer(iface.getAttribute("inherits"));
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.indexOf("::") != -1) {
                    continue;
                }

                // Inherits tokens are usually already known here, because sortDecls places bases
                // first.
                if ((!builtins.contains(token)) && (!types.contains(token))) {
                    types.addLast(token);
                }
            }

            NodeList attributes = proc.selectNodes(iface, ".//attribute", iface);
            for (int i=0; i < attributes.getLength(); i++) {
                Element attribute = (Element)attributes.item(i);

                String type = attribute.getAttribute("type");
                if (type.indexOf("::") != -1) {
                    continue;
                }

                // Attribute, parameter and return types are gathered the same way; each name is
                // listed once, in first-seen order.
                if ((!builtins.contains(type)) && (!types.contains(type))) {
                    types.addLast(type);
                }
            }

            NodeList params = proc.selectNodes(iface, ".//param", iface);
            for (int i=0; i < params.getLength(); i++) {
                Element param = (Element)params.item(i);
                String type = param.getAttribute("type");
                if (type.indexOf("::") != -1) {
                    continue;
                }

                if ((!builtins.contains(type)) && (!types.contains(type))) {
                    types.addLast(type);
                }
            }

            NodeList returns = proc.selectNodes(iface, ".//returns", iface);
            for (int i=0; i < returns.getLength(); i++) {
                Element ret = (Element)returns.item(i);
                String type = ret.getAttribute("type");
                if (type.indexOf("::") != -1) {
                    continue;
                }

                if ((!builtins.contains(type)) && (!types.contains(type))) {
                    types.addLast(type);
                }
            }

            NodeList typedecls = proc.selectNodes(iface,
                                                  ".//typedef", iface);
            for (int i=0; i < typedecls.getLength(); i++) {
                Element typedecl = (Element)typedecls.item(i);
                // Nested typedefs are added to the caller's set so they are not later treated as
                // imported names.
                typedefs.add(typedecl.getAttribute("name"));
            }
        }

        LinkedList builtinstypes = new LinkedList();
        LinkedList typeslist = new LinkedList();
        // By now builtins holds every interface name, so this pass can tell late interfaces from
        // imported names. Example: interface A has an attribute of type B, B comes later in the
        // list and X is declared nowhere. B goes to the first list and gives "interface B;"; X
        // goes to the second and gives "typedef imp::X X;".
        iter = types.iterator();
        while (iter.hasNext()) {
            String typestr = (String)iter.next();
            // Names that were primitive types never reach types, so a match here can only be an
            // interface declared later.
            if (builtins.contains(typestr)) {
                builtinstypes.addLast(typestr);
            } else if (!typedefs.contains(typestr)) {
                typeslist.addLast(typestr);
            }
        }

        LinkedList result = new LinkedList();
        // Order matters: the caller reads the interface list with getFirst and the imported-type
        // list with getLast.
        result.add(builtinstypes);
        result.addLast(typeslist);

        return result;
    }

    /**
     * Processing instruction data is "id rest". The id names an element by ID, and rest is passed
     * on as module settings. Example: "sec1 core my.prefix base types" selects the element with ID
     * sec1 and passes "core my.prefix base types".
     */
    public void generateIDLModules(Node node, PrintWriter out, String dir) {
        NodeList instructions = proc.selectNodes(node,
                                         "/spec//processing-instruction()",
                                         node);
        for (int j=0; j < instructions.getLength(); j++) {
            ProcessingInstruction pi = (ProcessingInstruction)instructions.item(j);

            if ("GENERATE-IDL".equals(pi.getTarget())) {
                String data = pi.getData().trim();

                int spcpos = data.indexOf(' ');
                String id;
                String pkg;
                // With no space, the whole data is the ID and generateIDLModule falls back to a
                // derived file name.
                if (spcpos == -1) {
                    id = data;
                    pkg = "";
                } else {
                    id = data.substring(0,spcpos);
                    pkg = data.substring(spcpos+1).trim();
                }

                // getElementById returns null when no element carries that ID; the instruction is
                // then reported and skipped.
                Element section = node.getOwnerDocument().getElementById(id);
                if (section == null) {
                    System.err.println("[ERROR] " + id + " not found");
                    continue;
                }

                generateIDLModule(section, out, pkg, dir );
            }
        }
    }

    public void generateIDLModule(Node node, PrintWriter inhtmlout, String pkgidlinfo, String dir) {
        PrintWriter idlout = null;
        int windex = 0;
        boolean outtofile = false;
        // Handlers print through the shared field, so it points at the HTML writer before anything
        // is generated.
        out = inhtmlout;

        String pkg;
        String fileinfo;
        int spcpos = pkgidlinfo.indexOf(' ');
        if (spcpos == -1) {
            if (pkgidlinfo.length() == 0) {
                // An empty setting takes the name from SpecDTD.getSuitableFileName for the section
                // element.
                fileinfo = SpecDTD.getSuitableFileName((Element)node);
            } else {
                fileinfo = pkgidlinfo;
            }

            pkg = "";
        } else {
            fileinfo = pkgidlinfo.substring(0,spcpos);
            pkg = pkgidlinfo.substring(spcpos+1).trim();
        }

        String module;
        String prefix;
        spcpos = pkg.indexOf(' ');
        // A single word after the file name is only a prefix; the import list then stays empty.
        if (spcpos == -1) {
            if (pkg.length() == 0) {
                prefix = null;
            } else {
                prefix = pkg;
            }
            module = "";
        } else {
            prefix = pkg.substring(0,spcpos);
            module = pkg.substring(spcpos+1).trim();
        }

        String filename = fileinfo + ".idl";
        // Include guard built from the upper-cased file name, e.g. core gives _CORE_IDL_.
        String guard="_" + fileinfo.toUpperCase() + "_IDL_";

        if (fileinfo==null) {
            return;
        }

        System.out.println("   " + filename);

        // The .idl file goes into an idl directory beside dir. A failed mkdir is only reported; a
        // failure opening the file is printed and ends the method before anything is written.
        if (SpecDTD.binding) {
            File file = new File(dir + File.separatorChar +
                    ".." + File.separatorChar + "idl");
            if (!file.exists() && !file.mkdir()) {
                System.err.println("[ERROR] Directory " + file.getAbsolutePath() + " not created.");
            }

            try {
                idlout = new PrintWriter(new FileWriter(dir + File.separatorChar +
                        ".." + File.separatorChar + "idl" + File.separatorChar + filename));
                outtofile = true;
                // windex counts the output passes still to run: 1 means the file pass then the
                // HTML pass, 0 means the HTML pass only.
                windex = 1;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // scan for all defined typedefs...
        HashSet typedefs = new HashSet();
        // Only typedefs directly under definitions are kept here, because they are also emitted
        // ahead of everything else below.
        NodeList entries = proc.selectNodes(node, ".//definitions/typedef", node);
        for (int i=0; i < entries.getLength(); i++) {
            Element entry = (Element)entries.item(i);
            typedefs.add(entry.getAttribute("name"));
        }

        NodeList exceptions = proc.selectNodes(node, ".//definitions/exception", node);
        // Cleared before filling so names from an earlier module do not change how raises clauses
        // are qualified.
        this.exceptions.clear();
        for (int i=0; i < exceptions.getLength(); i++) {
            Element exception = (Element)exceptions.item(i);
            this.exceptions.add(exception.getAttribute("name"));
        }

        // sort declarations first
        LinkedList sorted = sortDecls(node);

        // computeFwdDecls also adds nested typedef names to typedefs, so this set is complete only
        // after the call.
        LinkedList lists = computeFwdDecls(sorted, typedefs);
        LinkedList fwdifacedecls = (LinkedList)lists.getFirst();
        LinkedList fwdtypedecls = (LinkedList)lists.getLast();

        // Kept so the HTML writer can be restored for the second pass after out was pointed at the
        // file.
        PrintWriter origout = out;

        while (windex >= 0) {
            if (windex == 1) {
                out = idlout;
                this.out = idlout;
                inhtml = false;
                idlout.println(Util.getW3CCopyright(node));
                idlout.println("// File: " + Util.getAllText(node, "/spec/header/publoc/loc/@href") + "/" + filename);
            } else {
                // Without an HTML writer there is nowhere to put the listing, so the method ends
                // here.
                if (origout == null) return;
                out = origout;
                this.out = origout;

                // Heading whose link points into the idl directory, matching where the binding
                // pass writes the file.
                origout.println("<h3 id='idl-" + filename + "'><a href='idl/" + filename + "'>" + filename + "</a>:</h3>");
                origout.println("<div class='idl-code'>\n<pre>");
                origout.println("// File: " + filename);
                inhtml = true;
            }

            out.println("\n#ifndef " + guard);
            out.println("#define " + guard);

            // firstImport is worked out again in each pass, so typedef aliases and raises
            // qualifiers come out the same in both outputs.
            if ("".equals(module)) {
                firstImport = null;
            } else {
                out.print('\n');
                firstImport = null;
                // Every import becomes an #include; only the first is remembered for qualifying
                // names.
                StringTokenizer st = new StringTokenizer(module);
                while (st.hasMoreTokens()) {
                    if (firstImport == null) {
                        firstImport = st.nextToken();
                        out.println("#include \"" + firstImport + ".idl\"");
                    } else {
                        out.println("#include \"" + st.nextToken() + ".idl\"");
                    }
                }
            }

            if (prefix != null) {
                out.println("\n#pragma prefix \"" + prefix + '"');
            }
            out.println("module " + fileinfo + "\n{");

            indent="  ";
            // Parameter alignment starts from zero in each pass; the method handler sets it again
            // before use.
            column=0;  // reset

            // Top-level typedefs come first so later declarations can refer to them.
            for (int i=0; i < entries.getLength(); i++) {
                generateAt(entries.item(i), out);  // all of them at start
            }

            if (!fwdtypedecls.isEmpty()) {
                out.print('\n');
            }

            // Each imported type gets a local alias from the first import; without an import list
            // the name is only reported.
            Iterator iter = fwdtypedecls.iterator();
            while (iter.hasNext()) {
                String name = (String)iter.next();
                if (firstImport == null) {
                    System.err.println("[ERROR] " + name + " no imported module?");
                } else {
                    out.println(indent + "typedef " + firstImport + "::" + name + ' ' + name + ';');
                }
            }

            if (!fwdifacedecls.isEmpty()) {
                out.print('\n');
            }

            // Forward declarations let members refer to interfaces defined further down in the
            // module.
            iter = fwdifacedecls.iterator();
            while (iter.hasNext()) {
                String name = (String)iter.next();
                out.println(indent + "interface " + name + ';');
            }

            boolean newline = false;
            // Exceptions precede the interfaces whose raises clauses name them.
            for (int i=0; i < exceptions.getLength(); i++) {
                newline = true;
                generateAt(exceptions.item(i), out);  // all of them at start
            }
            if (newline) {
                out.print('\n'); // newline unless no exception was printed
            }

            // Ordered list from sortDecls, bases before the interfaces that inherit from them.
            Iterator iterator = sorted.iterator();
            while (iterator.hasNext()) {
                generateAt((Node)iterator.next(), out);
            }

            out.println("};\n");
            out.println("#endif // " + guard + '\n');

            windex--;
        }

        // Only the writer opened here is closed; the HTML writer belongs to the caller.
        if (outtofile) {
            idlout.flush();
            idlout.close();
        }
        // After the last pass out is the HTML writer, so this closes the pre and div opened for
        // the listing.
        out.println("</pre>\n</div>");
    }

    /**
     * Builds a fresh dispatcher with one instance of each handler and walks node with it, after
     * pointing the shared writer at out. All handlers are inner classes, so they read and change
     * this object's indent, column, raises and inhtml as they run.
     */
    public void generateAt(Node node, PrintWriter out) {
        this.out = out;

        dispatcher = new DOMDispatcherImpl();

        dispatcher.addHandler(new typenameComponent());
        dispatcher.addHandler(new typename());
        dispatcher.addHandler(new component());
        dispatcher.addHandler(new _exception());
        dispatcher.addHandler(new _interface());
        dispatcher.addHandler(new attribute());
        dispatcher.addHandler(new method());
        dispatcher.addHandler(new parameters());
        dispatcher.addHandler(new param());
        dispatcher.addHandler(new enum_());
        dispatcher.addHandler(new enumerator());
        dispatcher.addHandler(new sequence());
        dispatcher.addHandler(new typedef());
        dispatcher.addHandler(new group());
        dispatcher.addHandler(new constant());

        dispatcher.process(node, out);
    }

    /* Element handlers */

    class typenameComponent extends DOMNodeHandlerBase {
        public String getMatchPattern() {
            return "component/typename";
        }

        /**
         * Prints the type of an exception member; the component handler's endNode then adds the
         * member name.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            out.print(indent + Util.getAllText(node, null));
            return true;
        }
    }

    class component extends DOMNodeHandlerBase {
        /**
         * Ends an exception member line after its type, e.g. type long and name code give "long
         * code;".
         */
        public void endNode(Node node, Hashtable ctx) {
            out.println("   " + (((Element)node).getAttribute("name")) + ';');
        }
    }

    class typename extends DOMNodeHandlerBase {
        /**
         * Prints a type name at the current indent.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            out.print(indent + Util.getAllText(node, null));
            return false;
        }
    }

    class _exception extends DOMNodeHandlerBase {
        public String getMatchPattern() {
            return "exception";
        }

        /**
         * Handles two cases. Under definitions it opens an "exception Name {" block and indents
         * its members. Anywhere else it is one entry of a raises list: each entry starts a new
         * line at column 40, the first opens "raises(" and later ones are indented seven spaces to
         * line up under it. Under setraises or getraises the line becomes an IDL comment ending
         * "on setting" or "on retrieval".
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            if ("definitions".equals(node.getParentNode().getNodeName())) {
                out.print('\n');

                // Version note line: "Introduced in X", "Modified in Y", or both joined by ". ",
                // then a colon.
                if (elem.hasAttribute("since") || elem.hasAttribute("version")) {
                    out.print(indent + "// ");
                    if (elem.hasAttribute("since")) {
                        out.print("Introduced in " + elem.getAttribute("since"));
                    }
                    if (elem.hasAttribute("version")) {
                        if (elem.hasAttribute("since")) {
                            out.print(". ");
                        }
                        out.print("Modified in " + elem.getAttribute("version"));
                    }
                    out.println(':');
                }
                out.print(indent);
                out.print("exception ");

                String name = elem.getAttribute("name");
                NodeLink link = Util.getURL(name);

                if (inhtml && (link != null)) {
                    out.print("<a class='noxref' href='" + link.getLink() + "'>");
                }
                out.print(name);
                if (inhtml && (link != null)) {
                    out.print("</a>");
                }
                out.println(" {");

                indent = indent + "  ";
            } else {
                // Tells the enclosing attribute's endNode to leave a blank line after the raises
                // list.
                raises = true;
                String parentname = node.getParentNode().getNodeName();
                out.print('\n');
                out.print(repeatstr.substring(0,40));
                if ("setraises".equals(parentname) ||
                         "getraises".equals(parentname)) {
                    out.print("// ");
                }

                if (!proc.match(node, "*[preceding-sibling::*]", node)) {
                    out.print("raises(");
                } else {
                    out.print("       ");
                }

                String name = elem.getAttribute("name");
                String qualifiedName = name;
                // Unqualified names not defined in this module get the first import's prefix, e.g.
                // Err with firstImport base prints base::Err. The link is still looked up by the
                // bare name.
                if (name.indexOf("::") == -1 && firstImport != null) {
                    if (!exceptions.contains(name)) {
                        qualifiedName = firstImport + "::" + name;
                    }
                }
                NodeLink link = Util.getURL(name);
                if (inhtml && (link != null)) {
                    out.print("<a class='noxref' href='" + link.getLink() + "'>");
                }
                out.print(qualifiedName);
                if (inhtml && (link != null)) {
                    out.print("</a>");
                }

                // A comma while more siblings follow; the last entry closes the parenthesis.
                if (proc.match(node, "*[following-sibling::*]", node)) {
                    out.print(", ");
                } else {
                    out.print(")");
                    if ("setraises".equals(parentname)) {
                        out.print(" on setting");
                    }
                    if ("getraises".equals(parentname)) {
                        out.print(" on retrieval");
                    }
                }
            }

            return true;
        }

        public void endNode(Node node, Hashtable ctx) {
            if ("definitions".equals(node.getParentNode().getNodeName())) {
                // Undoes the two spaces added in startNode, guarded so a short indent never gives
                // a negative substring length.
                if (indent.length() > 0) {
                    indent = indent.substring(0,indent.length()-2);
                }
                out.println(indent + "};");

                // A group right after an exception definition is written at this point, right
                // after the exception's closing brace.
                Node group = proc.getNode(node, "following-sibling::group", node);
                if (group != null) {
                    dispatcher.process(group, out);
                }
            }
        }
    }

    class _interface extends DOMNodeHandlerBase {
        public String getMatchPattern() {
            return "interface";
        }

        /**
         * Writes the interface header with an optional version note and a comma-separated base
         * list, then indents the body by two spaces. Example: name Child with inherits "A B"
         * prints "interface Child : A, B {". Each name is linked when inhtml is set and
         * Util.getURL finds it.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            out.print('\n');

            if (elem.hasAttribute("since") || elem.hasAttribute("version")) {
                out.print(indent + "// ");
                if (elem.hasAttribute("since")) {
                    out.print("Introduced in " + elem.getAttribute("since"));
                }
                if (elem.hasAttribute("version")) {
                    if (elem.hasAttribute("since")) {
                        out.print(". ");
                    }
                    out.print("Modified in " + elem.getAttribute("version"));
                }
                out.println(':');
            }
            out.print(indent);
            out.print("interface ");

            String ifaceName = elem.getAttribute("name");
            NodeLink link = Util.getURL(ifaceName);
            if (inhtml && (link != null)) {
                out.print("<a class='noxref' href='" + link.getLink() + "'>");
            }
            out.print(ifaceName);
            if (inhtml && (link != null)) {
                out.print("</a>");
            }

            String iname = elem.getAttribute("inherits");
            // A non-empty inherits attribute is assumed to hold at least one token; the first is
            // printed apart so commas go only between names.
            if (iname.length() > 0) {
                out.print(" : ");
                StringTokenizer stok = new StringTokenizer(iname);
                String name = stok.nextToken();
                link = Util.getURL(name);
                if (inhtml && (link != null)) {
                    out.print("<a class='noxref' href='" + link.getLink() + "'>");
                }
                out.print(name);
                if (inhtml && (link != null)) {
                    out.print("</a>");
                }
                while (stok.hasMoreTokens()) {
                    out.print(", ");
                    name = stok.nextToken();
                    link = Util.getURL(name);
                    if (inhtml && (link != null)) {
                        out.print("<a class='noxref' href='" + link.getLink() + "'>");
                    }
                    out.print(name);
                    if (inhtml && (link != null)) {
                        out.print("</a>");
                    }
                }
            }

            out.println(" {");

            indent = indent + "  ";

            return true;
        }

        /**
         * Restores the indent from before startNode and closes the interface body.
         */
        public void endNode(Node node, Hashtable ctx) {
            if (indent.length() > 0) {
                indent = indent.substring(0,indent.length()-2);
            }
            out.println(indent + "};");
        }
    }

    class attribute extends DOMNodeHandlerBase {
        /**
         * Writes one attribute line, "readonly attribute" or an equally wide run of spaces plus
         * "attribute", then the type padded to 15 and the name. In HTML the padding width is 19
         * around the type plus "</a>", whose four characters do not show, so columns match the
         * plain file. The member link is looked up as Interface.name.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            String type = elem.getAttribute("type");
            String name = elem.getAttribute("name");
            String role = elem.getAttribute("role");

            if ("java-only".equals(role) || "ecmascript-only".equals(role)) {
                out.println(indent + "// Depending on the language binding in use,");
                out.println(indent + "// this attribute may not be available.");
            }

            // Reset so only raises clauses under this attribute count toward its trailing blank
            // line.
            raises = false;

            if (elem.hasAttribute("since") || elem.hasAttribute("version")) {
                out.print(indent + "// ");
                if (elem.hasAttribute("since")) {
                    out.print("Introduced in " + elem.getAttribute("since"));
                }
                if (elem.hasAttribute("version")) {
                    if (elem.hasAttribute("since")) {
                        out.print(". ");
                    }
                    out.print("Modified in " + elem.getAttribute("version"));
                }
                out.println(':');
            }

            out.print(indent);

            if ("yes".equalsIgnoreCase(elem.getAttribute("readonly"))) {
                out.print("readonly attribute");
            } else {
                out.print("         attribute");
            }

            if (inhtml) {
                NodeLink link = Util.getURL(type);
                if (link != null) {
                    out.print(" <a class='noxref' href='" + link.getLink() + "'>"
                            + Util.padString(type+"</a>",19) + ' ');
                } else {
                    out.print(' ' + Util.padString(type,15) + ' ');
                }

                Element iface = (Element)Util.findAncestor(elem,"interface");
                link = null;
                if (iface != null) {
                    String ifaceName = iface.getAttribute("name");
                    link = Util.getURL(ifaceName + "." + name);
                    if (link != null) {
                        out.print("<a class='noxref' href='" + link.getLink() + "'>" + name + "</a>");
                    }
                }

                if (link == null) {
                    out.print(name);
                }
            } else {
                out.print(' ' + Util.padString(type,15) + ' ');
                out.print(name);
            }

            // The semicolon comes before any child raises clauses, which then follow on their own
            // commented lines.
            out.print(';');

            return true;
        }

        public void endNode(Node node, Hashtable ctx) {
            // An attribute with a raises list is followed by a blank line to set it apart from the
            // next member.
            if (raises) {
                out.println("\n");
            } else {
                out.print('\n');
            }
        }
    }

    class method extends DOMNodeHandlerBase {
        /**
         * Writes the return type and name of a method and records in column how wide that text
         * will be once the parameter list's "(" follows. Both branches add 20 for a short type:
         * plain pads to 18 plus a space plus one for "(", linked pads to 22 with four hidden
         * characters. Example: indent 2, return void, name f gives column 23.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            String name = elem.getAttribute("name");
            String role = elem.getAttribute("role");

            if ("java-only".equals(role)) {
                out.println(indent + "// The method " + name + " is not available in ECMAScript");
            } else if ("ecmascript-only".equals(role)) {
                out.println(indent + "// The method " + name + " is not available in Java");
            }

            if (elem.hasAttribute("since") || elem.hasAttribute("version")) {
                out.print(indent + "// ");
                if (elem.hasAttribute("since")) {
                    out.print("Introduced in " + elem.getAttribute("since"));
                }
                if (elem.hasAttribute("version")) {
                    if (elem.hasAttribute("since")) {
                        out.print(". ");
                    }
                    out.print("Modified in " + elem.getAttribute("version"));
                }
                out.println(':');
            }

            out.print(indent);
            column = indent.length();

            // The return type is read from the returns child's type attribute.
            String type = Util.getAllText(proc.getNode(node, "./returns/@type", node), null);
            NodeLink link = null;
            if (inhtml) {
                link = Util.getURL(type);
                if (link != null) {
                    out.print("<a class='noxref' href='" + link.getLink() + "'>");
                    type = Util.padString(type+"</a>",22) + ' ';
                    // Subtracting 3 drops the four hidden characters of "</a>" and adds one for
                    // the "(" printed next.
                    column += type.length() - 3;
                    out.print(type);
                }
            }

            if (link == null) {
                type = Util.padString(type,18) + ' ';
                // The extra 1 accounts for the "(" that the parameters handler prints next.
                column += type.length() + 1;
                out.print(type);
            }

            link=null;
            if (inhtml) {
                Element iface = (Element)Util.findAncestor(elem,"interface");
                if (iface != null) {
                    String ifaceName = iface.getAttribute("name");
                    link = Util.getURL(ifaceName + "." + name);
                    if (link != null) {
                        out.print("<a class='noxref' href='" + link.getLink() + "'>" + name + "</a>");
                    }
                }
            }
            if (link == null) {
                out.print(name);
            }

            // column now ends right after the "(", where the first parameter begins.
            column += name.length();

            return true;
        }

        public void endNode(Node node, Hashtable ctx) {
            // Closes the method after the parameter list and any raises clause.
            out.println(';');
        }
    }

    class parameters extends DOMNodeHandlerBase {
        /**
         * Supplies the parentheses that wrap the parameter list.
         */
        public String prefix() {
            return "(";
        }
        public String suffix() {
            return ")";
        }
    }

    class param extends DOMNodeHandlerBase {
        /**
         * Prints "attr type name" for one parameter. Every parameter after the first goes on a new
         * line padded to column, so it lines up under the first parameter. A comma follows unless
         * this is the last parameter.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            if (proc.match(node, "*[preceding-sibling::param]", node)) {
                out.print('\n' + Util.padString(" ", column));
            }

            out.print(elem.getAttribute("attr") + ' ');
            String type = elem.getAttribute("type");
            if (inhtml) {
                NodeLink link = Util.getURL(type);
                if (link != null) {
                    out.print("<a class='noxref' href='" + link.getLink() + "'>" + type + "</a>");
                } else {
                    out.print(type);
                }
            } else {
                out.print(type);
            }
            out.print(' ' + elem.getAttribute("name"));

            if (proc.match(node, "*[following-sibling::param]", node)) {
                out.print(", ");
            }

            return true;
        }
    }

    class enum_ extends DOMNodeHandlerBase {
        /**
         * Opens an enum block. Under a typedef it takes the typedef's name, and the typedef
         * handler prints nothing of its own for an enum child, so the output is "enum Name {"
         * rather than a typedef.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            out.print(indent);
            if ("typedef".equals(node.getParentNode().getNodeName())) {
                Element parent = ((Element)elem.getParentNode());

                out.println("enum " + parent.getAttribute("name") + " {");
            } else {
                out.println("enum " + elem.getAttribute("name") + " {");
            }

            indent += "  ";

            return true;
        }

        /**
         * Restores the indent from before startNode and closes the enum with "};".
         */
        public void endNode(Node node, Hashtable ctx) {
            if (indent.length() > 0) {
                indent = indent.substring(0,indent.length()-2);
            }
            out.println(indent + "};");
        }
    }

    class enumerator extends DOMNodeHandlerBase {
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            // One enumerator per line, a comma after each but the last.
            out.print(indent + elem.getAttribute("name"));

            if (proc.match(node, "*[following-sibling::enumerator]", node)) {
                out.println(",");  // not last one
            } else {
                out.print('\n');
            }

            return true;
        }
    }

    class sequence extends DOMNodeHandlerBase {
        /**
         * When the spec title has no "1" character, prints "valuetype Name sequence<T>" using the
         * parent's name; the typedef handler then leaves out its own keyword and name. Otherwise
         * it prints only "sequence<T>" inside the typedef. Example: typedef NodeList over type
         * Node gives "valuetype NodeList sequence<Node>;" or "typedef sequence<Node> NodeList;".
         * In HTML the angle brackets are written as entities.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            String name = "";
            Element elem = (Element)node;
            String version = SpecDTD.getSpecTitle(node.getOwnerDocument());
            if (version.indexOf("1") == -1) {
                name = Util.getAllText(node, "../@name" );
                if (inhtml) {
                    out.print("valuetype ");
                    NodeLink link = Util.getURL(name);
                    if (link != null) {
                        out.print("<a class='noxref' href='" + link.getLink() + "'>" + name + "</a>");
                    } else {
                        out.print(name);
                    }

                    out.print(" sequence&lt;" + elem.getAttribute("type") + "&gt;");
                } else {
                    out.print("valuetype " + name + " sequence<" + elem.getAttribute("type") + ">");
                }
            } else {
                if (inhtml) {
                    out.print("sequence&lt;" + elem.getAttribute("type") + "&gt;");
                } else {
                    out.print("sequence<" + elem.getAttribute("type") + ">");
                }
            }

            return true;
        }
    }

    class typedef extends DOMNodeHandlerBase {
        public boolean startNode(Node node, Hashtable ctx) {
            // Prints nothing for enum typedefs, because enum_ writes the whole declaration.
            if (!proc.match(node, "*[child::enum]", node)) {
                String version = SpecDTD.getSpecTitle(node.getOwnerDocument());
                if (version.indexOf("1") == -1) {
                    if (!proc.match(node, "*[child::sequence]", node)) {
                        out.print('\n' + indent + "typedef ");
                    } else {
                        out.print('\n' + indent);
                    }
                } else {
                    out.print('\n' + indent + "typedef ");
                }
            }

            return true;
        }

        /**
         * Mirrors startNode's cases: it adds the name and semicolon for a plain typedef, only the
         * semicolon after a valuetype sequence, and nothing for an enum.
         */
        public void endNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;
            if (!proc.match(node, "*[child::enum]", node)) {
                String version = SpecDTD.getSpecTitle(node.getOwnerDocument());
                if (version.indexOf("1") == -1) {
                    if (!proc.match(node, "*[child::sequence]", node)) {
                        String name = elem.getAttribute("name");
                        NodeLink link = Util.getURL(name);
                        if (inhtml && (link != null)) {
                            out.println(" <a class='noxref' href='" + link.getLink() + "'>"
                                    + name + "</a>;");
                        } else {
                            out.println(' ' + name + ';');
                        }
                    } else {
                        out.println(';');
                    }
                } else {
                    String name = elem.getAttribute("name");
                    NodeLink link = Util.getURL(name);
                    if (inhtml && (link != null)) {
                        out.println(" <a class='noxref' href='" + link.getLink() + "'>"
                                + name + "</a>;");
                    } else {
                        out.println(' ' + name + ';');
                    }
                }
            }
        }
    }

    class constant extends DOMNodeHandlerBase {
        /**
         * Writes "const type name = value" with the type padded to 19 and the name to 30; the
         * suffix adds the semicolon and newline. Inside an interface the link is looked up as
         * Interface.name, otherwise by the bare name. The linked name is padded to 34 so the four
         * hidden characters of "</a>" keep the columns equal.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            // Reset so a raises flag from an earlier member has no effect here.
            raises = false;

            if (elem.hasAttribute("since") || elem.hasAttribute("version")) {
                out.print(indent + "// ");
                if (elem.hasAttribute("since")) {
                    out.print("Introduced in " + elem.getAttribute("since"));
                }
                if (elem.hasAttribute("version")) {
                    if (elem.hasAttribute("since")) {
                        out.print(". ");
                    }
                    out.print("Modified in " + elem.getAttribute("version"));
                }
                out.println(':');
            }

            out.print(indent);
            out.print("const " + Util.padString(elem.getAttribute("type"),19) + ' ');

            NodeLink link=null;
            String name = elem.getAttribute("name");
            Element iface = (Element)Util.findAncestor(elem,"interface");
            if (iface != null) {
                String ifaceName = iface.getAttribute("name");
                if (ifaceName != null) {
                    link = Util.getURL(ifaceName + "." + name);
                }
            } else {
                link = Util.getURL(name);
            }

            if (inhtml && (link != null)) {
                out.print("<a class='noxref' href='" + link.getLink() + "'>");
                out.print(Util.padString(name+"</a>",34));
            } else {
                out.print(Util.padString(name,30));
            }

            out.print(" = " + elem.getAttribute("value"));

            return true;
        }

        public String suffix() {
            return ";\n";
        }
    }

    class group extends DOMNodeHandlerBase {
        /**
         * Prints the group name as a comment line. Inside an interface a blank line comes before
         * it, and another after it while more siblings follow, so groups stand apart from the
         * members around them.
         */
        public boolean startNode(Node node, Hashtable ctx) {
            Element elem = (Element)node;

            if ("interface".equals(elem.getParentNode().getNodeName())) {
                out.print('\n');
            }

            out.println(indent + "// " + elem.getAttribute("name"));

            return true;
        }

        public void endNode(Node node, Hashtable ctx) {
            if ("interface".equals(node.getParentNode().getNodeName()) &&
                     proc.match(node, "*[following-sibling::*]", node)) {
                out.print('\n');
            }
        }
    }
}
