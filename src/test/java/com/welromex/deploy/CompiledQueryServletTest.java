/*
 * Tests that a query compiled in servlet mode can be served by an embedded Jetty server. The
 * response must match the interpreter's output when parameters come from the query string. A
 * request without them must fail with status 500 and the error code.
 */
package com.welromex.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Scanner;

import javax.servlet.Servlet;

import net.sf.saxon.Configuration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import com.welromex.codegen.QueryCompiler;
import com.welromex.codegen.QueryTestSupport;

/**
 * Servlet mode: a query compiled in servlet mode is served by Jetty.
 */
public class CompiledQueryServletTest {

    /**
     * For who=World and times=2, $greeting is "Hello, World", which is 12 characters long. The
     * element therefore gets length="12" and holds that string twice.
     */
    static final String QUERY =
            "declare variable $who external;\n" +
            "declare variable $times as xs:integer external;\n" +
            "declare variable $greeting := concat('Hello, ', $who);\n" +
            "<greeting length=\"{string-length($greeting)}\">{for $i in 1 to $times return $greeting}</greeting>";

    @Test
    public void servedQueryAnswersLikeTheInterpreter() throws Exception {
        Configuration config = new Configuration();
        QueryCompiler qc = QueryTestSupport.compile(config, QUERY, true);
        // The test's own loader is the parent, so that the generated class and the cast below
        // share one Servlet interface.
        Class c = new URLClassLoader(new URL[] {qc.getOutputDirectory().toURI().toURL()}, getClass().getClassLoader()).loadClass("Query");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getLocalPort reads back.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder((Servlet)c.newInstance()), "/query");
        server.setHandler(handler);
        server.start();
        try {
            String base = "http://127.0.0.1:" + connector.getLocalPort() + "/query";
            HttpURLConnection ok = (HttpURLConnection)new URL(base + "?who=World&times=2").openConnection();
            assertEquals(200, ok.getResponseCode());
            String expected = QueryTestSupport.interpret(config, QUERY, null, new String[] {"who", "World", "times", "2"});
            assertEquals(expected, read(ok.getInputStream()));

            // No parameters are sent, so $who and $times are unset.
            HttpURLConnection missing = (HttpURLConnection)new URL(base).openConnection();
            assertEquals(500, missing.getResponseCode());
            // HttpURLConnection throws from getInputStream on an error status, so the body is read
            // from the error stream.
            String error = read(missing.getErrorStream());
            assertTrue(error, error.startsWith("XPDY0002: "));
        } finally {
            server.stop();
        }
    }

    private static String read(InputStream in) {
        // The delimiter \A makes the whole stream a single token, and an empty stream gives "".
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
