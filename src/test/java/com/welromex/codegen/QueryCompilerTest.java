/*
 * Tests that an XQuery compiled to Java gives the same output as the engine's interpreter. Each
 * path is checked: QueryCompiler.runQuery, the generated main run from the command line, a dotted
 * class name that adds a package, and the start run in its own process. Two failure cases are also
 * checked: a missing base URI and an unset external parameter. The query, document and parameters
 * below are shared by several tests.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/**
 * The program's uses: compile a query to Java, run it from Java and from the
 * command line, and the demonstration start.
 */
public class QueryCompilerTest {

    /**
     * With $min = 5, item 3 is filtered out and 12 and 7 are ordered as integers, descending. Each
     * is labelled by local:label, and the two strings are joined by a space in element content,
     * giving <r>item=12 item=7</r>.
     */
    static final String QUERY =
            "declare variable $min external;\n" +
            "declare function local:label($i) { concat(name($i), '=', $i) };\n" +
            "<r>{ for $i in //item[. >= number($min)] order by xs:integer($i) descending return local:label($i) }</r>";
    static final String XML = "<items><item>3</item><item>12</item><item>7</item></items>";
    /**
     * Name/value pairs, read two at a time by QueryTestSupport.context.
     */
    static final String[] PARAMS = {"min", "5"};

    @Test
    public void compiledQueryRunsThroughRunQueryLikeTheInterpreter() throws Exception {
        // check already asserts that the compiled and interpreted results are equal; this line
        // also pins that text to a known value.
        String result = QueryTestSupport.check(QUERY, XML, PARAMS);
        assertTrue(result, result.endsWith("<r>item=12 item=7</r>"));
    }

    @Test
    public void generatedMainRunsTheQueryFromTheCommandLine() throws Exception {
        Configuration config = new Configuration();
        // Servlet mode is off, and the test below calls the class's main.
        QueryCompiler qc = QueryTestSupport.compile(config, QUERY, false);
        File xml = new File(qc.getOutputDirectory(), "input.xml");
        Files.write(xml.toPath(), XML.getBytes("UTF-8"));
        // The loader reads the output directory, where compile placed the class named Query.
        Class c = new URLClassLoader(new URL[] {qc.getOutputDirectory().toURI().toURL()}).loadClass("Query");
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The generated main writes its result to System.out, so that stream is captured here and
        // restored in finally even if invoke throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // The arguments are the command-line form of the same inputs: -s: names the source
            // document, and min=5 sets the external parameter.
            c.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[] {"-s:" + xml, "min=5"}});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(QueryTestSupport.interpret(config, QUERY, XML, PARAMS), out.toString("UTF-8"));
    }

    @Test
    public void dottedClassNameGivesPackageAndFolders() throws Exception {
        File dir = Files.createTempDirectory("query").toFile();
        Configuration config = new Configuration();
        QueryCompiler qc = new QueryCompiler(config);
        qc.setBaseURI(QueryTestSupport.BASE_URI);
        qc.setClassName("a.b.Tour");
        qc.setOutputDirectory(dir);
        // The class name a.b.Tour must produce a package declaration and the a/b folders under the
        // output directory.
        File java = qc.compileQueryToJava(new ByteArrayInputStream("<a>{count(//*)}</a>".getBytes()), "UTF-8");
        assertEquals(new File(dir, "a/b/Tour.java"), java);
        assertTrue(new String(Files.readAllBytes(java.toPath()), "UTF-8").startsWith("package a.b;"));
        // javac's -d puts the class under a/b, where runQuery then has to find it.
        QueryTestSupport.javac(java, dir);
        StringWriter sw = new StringWriter();
        qc.runQuery(QueryTestSupport.context(config, "<x><y/></x>", null), new StreamResult(sw));
        assertTrue(sw.toString(), sw.toString().endsWith("<a>2</a>"));
    }

    @Test
    public void missingBaseUriIsRefused() throws Exception {
        // setBaseURI is never called, so compilation must fail with this exact message.
        QueryCompiler qc = new QueryCompiler(new Configuration());
        qc.setOutputDirectory(Files.createTempDirectory("query").toFile());
        try {
            qc.compileQueryToJava(new ByteArrayInputStream("1".getBytes()), "UTF-8");
            fail();
        } catch (XPathException e) {
            assertEquals("Base URI of query not supplied", e.getMessage());
        }
    }

    @Test
    public void unsetExternalParameterGivesXPDY0002() throws Exception {
        Configuration config = new Configuration();
        QueryCompiler qc = QueryTestSupport.compile(config, QUERY, false);
        try {
            // With no parameters, $min has no value when the query runs.
            QueryTestSupport.runCompiled(qc, config, XML, null);
            fail();
        } catch (XPathException e) {
            assertEquals("XPDY0002", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void startCompilesTourToJavaThatRunsLikeTheInterpreter() throws Exception {
        File work = Files.createTempDirectory("start").toFile();
        // The child process runs with work as its directory, and Tour.java is expected beneath
        // work at c:/temp. The query file is therefore copied beneath work at the matching path.
        File query = new File(work, "c:/MyJava/samples/query/tour.xq");
        query.getParentFile().mkdirs();
        new File(work, "c:/temp").mkdirs();
        Files.copy(new File("samples/query/tour.xq").toPath(), query.toPath());
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(new String[] {java, "-cp", System.getProperty("java.class.path"),
                "com.welromex.codegen.QueryCompiler"}).directory(work).inheritIO().start();
        // The start must exit with status 0 before its output is compiled.
        assertEquals(0, p.waitFor());
        File tour = new File(work, "c:/temp/Tour.java");
        QueryTestSupport.javac(tour, tour.getParentFile());
        Configuration config = new Configuration();
        String expected = QueryTestSupport.interpret(config, new String(Files.readAllBytes(query.toPath()), "UTF-8"), null, null);
        // This compiler is never asked to compile. It has only the class name and the directory
        // that javac just filled, and runQuery must load Tour from there.
        QueryCompiler qc = new QueryCompiler(config);
        qc.setClassName("Tour");
        qc.setOutputDirectory(tour.getParentFile());
        StringWriter actual = new StringWriter();
        qc.runQuery(QueryTestSupport.context(config, null, null), new StreamResult(actual));
        assertEquals(expected, actual.toString());
    }
}
