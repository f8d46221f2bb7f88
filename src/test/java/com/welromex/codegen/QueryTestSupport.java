package com.welromex.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.tools.ToolProvider;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Compiles queries to Java, compiles the Java with javax.tools, runs it, and compares the result
 * with the engine's interpreter.
 */
public class QueryTestSupport {

    /**
     * This base URI is also the base of the input document's system ID, so both runs see the same
     * document URI.
     */
    public static final String BASE_URI = "file:///query-test/";

    /** Compile a query to Java and then to a class file; returns the output directory. */
    public static QueryCompiler compile(Configuration config, String query, boolean servletMode) throws Exception {
        // Each call gets a fresh directory, so every query's "Query" class is loaded apart from
        // any other.
        File dir = Files.createTempDirectory("query").toFile();
        QueryCompiler qc = new QueryCompiler(config);
        qc.setBaseURI(BASE_URI);
        qc.setClassName("Query");
        qc.setOutputDirectory(dir);
        qc.setServletMode(servletMode);
        File javaFile = qc.compileQueryToJava(new ByteArrayInputStream(query.getBytes("UTF-8")), "UTF-8");
        javac(javaFile, dir);
        return qc;
    }

    /** Compile a generated Java file, failing with javac's messages if it does not compile. */
    public static void javac(File javaFile, File outputDirectory) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The test classpath lets the generated code find the engine's classes. -proc:none keeps
        // annotation processors on that path from running. Diagnostics go to err so a failure
        // shows them.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, "-nowarn", "-proc:none",
                "-cp", System.getProperty("java.class.path"), "-d", outputDirectory.getPath(), javaFile.getPath());
        assertEquals("javac failed for " + javaFile + ":\n" + err, 0, rc);
    }

    /** Build a dynamic context from a document (or null) and name/value pairs given as untyped atomic values. */
    public static DynamicQueryContext context(Configuration config, String xml, String[] params) throws Exception {
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        if (xml != null) {
            // The document is given a system ID so that the compiled and interpreted runs resolve
            // URIs the same way.
            dqc.setContextItem(config.buildDocument(new StreamSource(new StringReader(xml), BASE_URI + "input.xml")));
        }
        // params holds name/value pairs; null means none, and an odd length fails on the last
        // name.
        for (int i = 0; params != null && i < params.length; i += 2) {
            // Values are untyped atomic, so a declared type such as xs:integer converts them from
            // their string form.
            dqc.setParameter(params[i], new UntypedAtomicValue(params[i + 1]));
        }
        return dqc;
    }

    /** Run the compiled query through QueryCompiler.runQuery */
    public static String runCompiled(QueryCompiler qc, Configuration config, String xml, String[] params) throws Exception {
        StringWriter sw = new StringWriter();
        qc.runQuery(context(config, xml, params), new StreamResult(sw));
        return sw.toString();
    }

    /** Run the query with the engine's interpreter */
    public static String interpret(Configuration config, String query, String xml, String[] params) throws Exception {
        StaticQueryContext sqc = new StaticQueryContext(config);
        sqc.setBaseURI(BASE_URI);
        StringWriter sw = new StringWriter();
        sqc.compileQuery(query).run(context(config, xml, params), new StreamResult(sw), new Properties());
        return sw.toString();
    }

    /** Compile and run a query, and check that it gives the interpreter's result. */
    public static String check(String query, String xml, String[] params) throws Exception {
        Configuration config = new Configuration();
        // The compiled and interpreted runs share one Configuration.
        String expected = interpret(config, query, xml, params);
        QueryCompiler qc = compile(config, query, false);
        String actual = runCompiled(qc, config, xml, params);
        assertEquals("result of " + query, expected, actual);
        return actual;
    }

    /** Compile and run a query that fails, and check that it fails with the interpreter's error code. */
    public static void checkError(String query, String xml, String[] params) throws Exception {
        Configuration config = new Configuration();
        String expected = errorCode(config, query, xml, params, false);
        // If the interpreter raises nothing, there is no error code to compare against.
        assertTrue("the interpreter raised no error for " + query, expected != null);
        assertEquals("error code of " + query, expected, errorCode(config, query, xml, params, true));
    }

    private static String errorCode(Configuration config, String query, String xml, String[] params, boolean compiled) throws Exception {
        try {
            if (compiled) {
                // Compiling happens inside the try, so a compile-time error counts as the compiled
                // run's code too.
                runCompiled(compile(config, query, false), config, xml, params);
            } else {
                interpret(config, query, xml, params);
            }
            // null means the run raised no error.
            return null;
        } catch (net.sf.saxon.trans.XPathException e) {
            return e.getErrorCodeLocalPart();
        }
    }

    /** Check a group of queries against the same input, reporting every one that fails. */
    public static void checkAll(String[] queries, String xml, String[] params) throws Exception {
        // Failures are sorted by query text. The same query listed twice is reported once, though
        // it still counts twice in the total.
        Map failures = new TreeMap();
        for (int i = 0; i < queries.length; i++) {
            try {
                check(queries[i], xml, params);
            } catch (Throwable e) {
                failures.put(queries[i], e.toString());
            }
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = failures.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            sb.append("\n---- ").append(e.getKey()).append("\n").append(e.getValue());
        }
        assertTrue(failures.size() + " of " + queries.length + " failed:" + sb, failures.isEmpty());
    }
}
