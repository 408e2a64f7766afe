/*
 * Runs SpecGenerator.main end to end on sample/spec.xml and checks the HTML pages and the IDL file
 * it writes under out. Before each run the sample is copied into a temporary folder, with plain
 * string replacements applied. run swaps System.err for a buffer so a test can read the error
 * report, and its finally block restores the stream even if main throws. The tests cover the back
 * matter pages and their navigation links, and the IDL block and file, which only -binding writes.
 * They also cover the ECMAScript binding, the output when the title says Level 1, and a
 * GENERATE-IDL that names an unknown id.
 */
package org.w3c.tools.specgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecGeneratorTest {

    /**
     * JUnit gives each test a new folder, so files such as out/idl cannot carry over from one test
     * to the next.
     */
    @TempDir
    Path tmp;

    /** Runs the main on the sample changed by the pairs of replacements; returns its stderr. */
    String run(boolean binding, String... replace) throws Exception {
        String spec = Files.readString(Path.of("sample/spec.xml"));
        // Replacements come in pairs, old then new, and each pair replaces every occurrence; an
        // odd count makes replace[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replace.length; i += 2) {
            spec = spec.replace(replace[i], replace[i + 1]);
        }
        Path file = Files.writeString(tmp.resolve("spec.xml"), spec);
        String out = tmp.resolve("out").toString();
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println by main reach buf before buf is read.
        System.setErr(new PrintStream(buf, true));
        try {
            // The -binding flag goes before the input file and the output folder; main creates out
            // inside tmp.
            SpecGenerator.main(binding ? new String[] { "-binding", file.toString(), out }
                                       : new String[] { file.toString(), out });
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    String page(String name) throws Exception {
        // Each page is read from tmp/out as its name plus .html.
        return Files.readString(tmp.resolve("out").resolve(name + ".html"));
    }

    @Test
    void backMatterPages() throws Exception {
        // Without -binding, the bindings page still lists the IDL in a pre block (checked at 195),
        // but no idl folder is written.
        run(false);
        String a = page("bindings");
        assertTrue(a.contains("<h1 id='bindings-h1' class='adiv1'>Appendix A: Language Bindings</h1>"));
        assertTrue(a.contains("<h2 id='idl-h2' class='adiv2'>A.1 IDL Definitions</h2>"));
        assertTrue(a.contains("A.2.1 Types</h3>"));
        assertTrue(a.contains("A.2.1.1 Strings &amp; Numbers</h4>"));
        assertTrue(a.contains("<ul><li><p><code>DOMString</code> is a <em>String</em>.</p></li>"));
        assertTrue(a.contains("<a href='core.html#core-defs'>Definitions</a>"));
        assertTrue(a.contains("<a href='notes.html'>next</a>"));
        // bindings is the first back matter page, so it has no previous link; changes is the last,
        // so it has no next link.
        assertFalse(a.contains("previous"));
        String note = page("notes");
        assertTrue(note.contains("<h1 id='role-note' class='note'>\nNotes</h1>"));
        assertTrue(note.contains("<h2 id='notes-one-h2' class='adiv2'>1 About this sample</h2>"));
        assertTrue(note.contains("<a href='bindings.html'>previous</a> <a href='refs.html'>next</a>"));
        assertTrue(page("refs").contains("<dt id='XML'>[XML]</dt>\n<dd>Extensible Markup Language"));
        String b = page("changes");
        assertTrue(b.contains("Appendix B: Changes (Non-Normative)</h1>"));
        assertFalse(b.contains(">next<"));
        // Angle brackets in the text must come out escaped as &lt; and &gt;.
        assertTrue(b.contains("<p>Use &lt;widget&gt; in the markup, then <code>close()</code>.</p>"));
        assertTrue(a.contains("<pre>\n// File: som.idl"));
        assertFalse(Files.exists(tmp.resolve("idl")));
    }

    @Test
    void idlBlockAndFile() throws Exception {
        run(true);
        // With -binding, the IDL is also written to idl/som.idl, which the bindings page links to.
        String idl = Files.readString(tmp.resolve("idl/som.idl"));
        assertTrue(idl.startsWith("/*\n * Copyright (c) 2026 World Wide Web Consortium"));
        assertTrue(idl.contains("// File: http://www.example.org/som/som.idl\n"));
        assertTrue(idl.contains("#include \"base.idl\"\n\n#pragma prefix \"org.example\"\nmodule som\n{"));
        assertTrue(idl.contains("  typedef base::DOMString DOMString;\n\n  interface Document;\n  interface Text;\n\n"));
        assertTrue(idl.contains("  valuetype StringList sequence<DOMString>;\n"));
        assertTrue(idl.contains("  enum Colour {\n    RED,\n    GREEN,\n    BLUE\n  };\n"));
        assertTrue(idl.contains("  exception SOMException {\n    unsigned short   code;\n  };\n"
            + "  // ExceptionCode\n  const unsigned short      INDEX_SIZE_ERR                 = 1;\n"));
        // Continuation lines of raises clauses and of attribute comments are indented to column
        // 40, and parameter continuations to column 36.
        String pad = " ".repeat(40);
        assertTrue(idl.contains("    Node               insertBefore(in Node newChild, \n"
            + " ".repeat(36) + "in Node refChild)\n"
            + pad + "raises(SOMException, \n" + pad + "       base::EventException);\n"));
        assertTrue(idl.contains("             attribute DOMString       data;\n"
            + pad + "// raises(SOMException) on setting\n"
            + pad + "// raises(SOMException) on retrieval\n"));
        // Node must precede CharacterData, which inherits from it, so the file follows inheritance
        // order.
        assertTrue(idl.indexOf("interface Node {") < idl.indexOf("interface CharacterData : Node {"));
        String html = page("bindings");
        assertTrue(html.contains("<h3 id='idl-som.idl'><a href='idl/som.idl'>som.idl</a>:</h3>"));
        assertTrue(html.contains("valuetype <a class='noxref' href='core.html#ID-StringList'>StringList</a>"
            + " sequence&lt;DOMString&gt;;"));
    }

    @Test
    void ecmaBinding() throws Exception {
        run(false);
        String html = page("bindings");
        // Only the text from the ECMAScript heading on is searched, so a match in the IDL part
        // cannot pass these checks.
        String ecma = html.substring(html.indexOf("A.2 ECMAScript Binding"));
        assertTrue(ecma.startsWith("A.2 ECMAScript Binding</h2>\n\n<dl>\n<dt>Properties of the <b>SOMException</b>"));
        assertTrue(ecma.contains("<dt><b>splitText(offset)</b></dt>\n<dd>This function returns an object"
            + " that implements the <b>Text</b> interface.<br>The <b>offset</b> parameter is a <b>Number</b>."));
        assertTrue(ecma.contains("This property is a <b>String</b>, can raise an object that implements"
            + " <b>SOMException</b> interface on setting"));
        assertTrue(ecma.contains("<dt><b>Node.TEXT_NODE</b></dt>"));
    }

    @Test
    void level1AgainstLaterTitles() throws Exception {
        // Changing the title to Level 1 makes StringList a typedef of a sequence instead of a
        // valuetype. It also drops the SOMException notes from the ECMAScript text, so attributes
        // end without raise clauses.
        run(true, "(SOM) Level 2", "(SOM) Level 1");
        String idl = Files.readString(tmp.resolve("idl/som.idl"));
        assertTrue(idl.contains("  typedef sequence<DOMString> StringList;\n"));
        String html = page("bindings");
        assertFalse(html.contains("<b>SOMException</b>"));
        assertTrue(html.contains("This property is a <b>String</b>.</dd>"));
    }

    @Test
    void unknownSectionReportedAndSkipped() throws Exception {
        // An unknown GENERATE-IDL id must produce exactly one error line and leave out the pre
        // block, while the rest of the bindings page is still built.
        String err = run(false, "<?GENERATE-IDL core-defs", "<?GENERATE-IDL nosuch");
        assertEquals("[ERROR] nosuch not found", err.trim());
        String html = page("bindings");
        assertFalse(html.contains("<pre>"));
        assertTrue(html.contains("A.2 ECMAScript Binding"));
    }
}
