package com.welromex.codegen;

import com.welromex.deploy.CompiledUserQuery;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * This class is the interface to the query compiler, which compiles
 * source queries to Java source.
 */

public class QueryCompiler {

    private Configuration config;
    private String baseURI;
    private String className = "Query";
    private String superClassName;
    private File errorFile;
    private File outputDirectory;
    private boolean explain;
    private boolean servletMode;
        // if true, will compile code for use in a servlet; if false, will compile as
        // a class running in command-line mode.

    /**
     * Create a query compiler
     * @param config the Saxon configuration
     */

    public QueryCompiler(Configuration config) {
        this.config = config;
    }

    /**
     * Set the base URI of the query
     * @param baseURI the base URI of the query
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the base URI of the query
     * @return the base URI of the query
     */

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set the name of the file to contain static errors
     * @param errorFile the file to contain the error output
     */

    public void setErrorFile(File errorFile) {
        this.errorFile = errorFile;
    }

    /**
     * Get the name of the file to contain static errors
     * @return errorFile the file to contain the error output
     */

    public File getErrorFile() {
        return errorFile;
    }

    /**
     * Ask query to be explained during compilation
     * @param explain true if the query is to be explained
     */

    public void setExplain(boolean explain) {
        this.explain = explain;
    }

    /**
     * Ask whether explanation of query has been requested
     * @return explain true if the query is to be explained
     */

    public boolean isExplain() {
        return explain;
    }

    /**
     * Set whether output is to be compiled in servlet-mode, which is true
     * if the class will be run as a servlet, and false if the class
     * will be run in command-line mode
     */

    public void setServletMode(boolean servlet) {
        this.servletMode = servlet;
    }

    /**
     * Ask whether output is to be compiled in servlet-mode, which is true
     * if the class will be run as a servlet, and false if the class
     * will be run in command-line mode
     */

    public boolean isInServletMode() {
        return servletMode;
    }

        /**
        * Set the name of the class to be generated: this defaults to "Query".
        */

        public void setClassName(String className) {
            this.className = className;
        }

        /**
        * Get the name of the class to be generated.
        */

        public String getClassName() {
            return className;
        }

        /**
        * Set the name of the super class for the class to be generated.
        */

        public void setSuperClassName(String className) {
            superClassName = className;
        }

        /**
        * Get the name of the super class
        */

        public String getSuperClassName() {
            return superClassName;
        }

        /**
        * Set the directory for the generated Java source files. This must be specified.
        */

        public void setOutputDirectory(File outputDirectory) {
            this.outputDirectory = outputDirectory;
        }

        /**
        * Get the directory for the generated Java source files.
        */

        public File getOutputDirectory() {
            return outputDirectory;
        }

    /**
     * Compile a query as Java source
     * @param input an InputStream, for reading the query
     * @param encoding the character encoding to be used
     * @return the File object naming the generated Java file
     * @throws XPathException if compile errors are detected, or if the query cannot be
     * read or the Java output file cannot be created
     */

    public File compileQueryToJava(InputStream input, String encoding) throws XPathException {

        // The base URI is checked before anything is compiled, so a missing base URI fails fast
        // with no output file created. The same URI is also passed on to the generated class.
        StaticQueryContext sqc = new StaticQueryContext(config);
        if (baseURI==null) {
            throw new XPathException("Base URI of query not supplied");
        }
        sqc.setBaseURI(baseURI);
        sqc.setGeneratingJavaCode(true);        // ensures that the executable code is retained
        XQueryExpression qex;
        try {
            qex = sqc.compileQuery(input, encoding);
        } catch (IOException err) {
            throw new XPathException("Failed to read input query");
        }

        // Output a representation of the compiled query if -explain was specified
        
        if (explain) {
            ExpressionPresenter out = new ExpressionPresenter(config);
            qex.explain(out);
            out.close();
        }

        Expression exp = qex.getExpression();

        CompilerService compiler = new CompilerService();

        QueryModule module = qex.getStaticContext();

        String packageName = null;
        String localClassName;

        File javaFile;
        // A dotted class name is split at the last dot into a package and a local name. For
        // example, "a.b.Tour" gives package "a.b", directory outputDirectory/a/b and file
        // Tour.java. A name with no dot writes Tour.java directly into outputDirectory with no
        // package.
        int sep = className.lastIndexOf('.');
        if (sep >= 0) {
            localClassName = className.substring(sep + 1);
            packageName = className.substring(0, sep);
            FastStringBuffer fsb = new FastStringBuffer(packageName.length());
            for (int i = 0; i < packageName.length(); i++) {
                char c = packageName.charAt(i);
                fsb.append(c=='.' ? '/' : c);
            }
            File dir = new File(outputDirectory + "/" + fsb.toString());
            // The result of mkdirs is not checked. If the directory cannot be made, the failure
            // shows up when the output stream is opened below, as an XPathException.
            dir.mkdirs();
            String localName = className.substring(sep + 1);
            javaFile = new File(dir, localName + ".java");
        } else {
            localClassName = className;
            javaFile = new File(outputDirectory + "/" + className + ".java");
        }
        PrintWriter pw;
        try {
            pw = new PrintWriter(new FileOutputStream(javaFile));
        } catch (IOException err) {
            throw new XPathException("Failed to create writer for Java output file", err);
        }
        // Everything the CompilerService emits goes to this writer, so it must be set before the
        // prologue is written.
        compiler.setPrintWriter(pw);

        // A null package name means the class is generated in the default package.
        compiler.setClassName(packageName, localClassName);
        compiler.setBaseURI(baseURI);
        compiler.setServletMode(servletMode);
        compiler.setSuperClassName(superClassName);
        compiler.prologue(true);

        compiler.setConfiguration(config);
        compiler.setExecutable(qex.getExecutable());

        // Now we're ready to compile the expression tree.

        Set emittedVariables = new HashSet();
        // Each global variable is in exactly one of these sets: pending until its Java has been
        // generated, then emitted.
        Set pendingVariables = new HashSet();

        // Build a set of all global variables

        HashMap variables = qex.getExecutable().getCompiledGlobalVariables();
        if (variables != null) {
            for (Iterator vIter = variables.keySet().iterator(); vIter.hasNext();) {
                StructuredQName key = (StructuredQName)vIter.next();
                GlobalVariable var = (GlobalVariable)variables.get(key);
                pendingVariables.add(var);
            }
        }

        // Now process the variables, in order of dependencies

        for (int loops = 0; loops++ < 10000;) {

            if (pendingVariables.isEmpty()) break;

            // A variable emitted earlier in this pass is added to emittedVariables at once, so
            // later variables in the same pass can already depend on it.
            for (Iterator gIter = pendingVariables.iterator(); gIter.hasNext();) {
                GlobalVariable var = (GlobalVariable)gIter.next();

                // If this variable depends on other variables that haven't been compiled yet,
                // defer code generation until these other variables are done.

                List dependentVariables = new ArrayList(10);
                Expression select = var.getSelectExpression();
                boolean ok = true;
                // A variable with no select expression has no dependencies and is emitted in the
                // first pass.
                if (select!=null) {
                    ExpressionTool.gatherReferencedVariables(select, dependentVariables);
                    for (int v=0; v<dependentVariables.size(); v++) {
                        Binding b = (Binding)dependentVariables.get(v);
                        // Only global bindings delay emission. Local bindings inside the select
                        // expression are ignored here.
                        if (b.isGlobal() && !emittedVariables.contains(b)) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    // we can produce Java for this global variable now
                    compiler.compileGlobalVariable(var);
                    emittedVariables.add(var);
                }
            }

            // Emitted variables are removed only after the pass has finished iterating over
            // pendingVariables. Removing them during the pass would modify the set while it is
            // being iterated.
            for (Iterator gIter = emittedVariables.iterator(); gIter.hasNext();) {
                GlobalVariable var = (GlobalVariable)gIter.next();
                pendingVariables.remove(var);
            }

        }

        // Now compile the user-defined functions

        XQueryFunctionLibrary lib = module.getGlobalFunctionLibrary();
        // Functions are compiled after all global variables and before the main expression, in the
        // order the library returns them.
        Iterator fIter = lib.getFunctionDefinitions();
        while (fIter.hasNext()) {
            XQueryFunction fn = (XQueryFunction)fIter.next();
            compiler.compileFunction(fn);
        }

        // Now compile the main expression

        compiler.compileMainExpression(exp);
        compiler.epilogue();

        return javaFile;
    }

    /**
     * Execute a compiled query. This assumes that class files for the query have
     * previously been generated and are present in the directory designated as the
     * outputDirectory, so they can be read back in using a class loader.
     * @param dqc the dynamic query context. This is the way in which input parameters
     * can be supplied to the compiled query; for example, the contextItem and the
     * global variables can be set using this object.
     * @param result the result of the query
     * @throws MalformedURLException in the unlikely situation that the path of the output
     * directory containing the generated class files cannot be expressed as a URL
     * @throws ClassNotFoundException if the requested class file cannot be found
     * @throws InstantiationException if the requested class file cannot be instantiated
     * @throws IllegalAccessException if the requested class file cannot be accessed
     * @throws XPathException if a dynamic error arises during the execution of the query
     */

    public void runQuery(DynamicQueryContext dqc, Result result)
    throws MalformedURLException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, XPathException {
        // Classes are loaded from outputDirectory, so the compiled .class files must already be
        // there. className must be the same fully qualified name used at generation time.
        ClassLoader usercodeLoader =
                new URLClassLoader (new URL[] {outputDirectory.toURL()});
        Class userClass = usercodeLoader.loadClass(className);
        // The generated class must implement CompiledUserQuery; otherwise this cast throws
        // ClassCastException.
        CompiledUserQuery q = (CompiledUserQuery)userClass.newInstance();
        q.setConfiguration(config);
        q.setDynamicContext(dqc);
        // The query is run with an empty set of output properties.
        q.run(result, new Properties());
    }

    /**
     * A fixed-path demonstration. It only generates Java source and does not run it.
     */
    public static void main(String[] args) throws Exception {
        QueryCompiler qc = new QueryCompiler(new SchemaAwareConfiguration());
        qc.setBaseURI("file:///c:/MyJava");
        qc.setClassName("Tour");
        qc.setOutputDirectory(new File("c:/temp"));
        qc.compileQueryToJava(new FileInputStream("c:/MyJava/samples/query/tour.xq"), "iso-8859-1");
    }


}
