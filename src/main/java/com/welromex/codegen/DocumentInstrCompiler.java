package com.welromex.codegen;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.DocumentInstr;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.tinytree.TinyBuilder;

/**
 * Compiler for the document node constructor expression
 */


public class DocumentInstrCompiler extends SingletonExpressionCompiler {

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a singleton: that is, exactly one item is returned.
    * @param compiler the compile-time context
    * @param expression the expression to be compiled
     */

    public String compileToItem(CompilerService compiler, Expression expression) {
        DocumentInstr exp = (DocumentInstr)expression;
        int n = compiler.getUniqueNumber();
        String v = "doc" + n;
        int validation = exp.getValidationMode();

        String pipe = "pipe" + n;

        // Create a new XPathContext for constructing the document

        compiler.emitComment("create document node");
        // A minor context is used so that changing the output destination below affects only this
        // document's construction, not the caller's receiver.
        compiler.declare(XPathContext.class, "c" + n, compiler.getContextVariableName() + ".newMinorContext()", true);
        // The following has an effect on the compilation: subsequent instructions such as select="."
        // will refer to the local context variable created here
        compiler.pushContextVariable("c" + n);

        // Create a TinyTree to contain the document being constructed

        compiler.declare(TinyBuilder.class, "builder" + n, "new TinyBuilder()", false);
        compiler.emit("builder" + n + ".setBaseURI(" + CompilerService.javaEscape(exp.getBaseURI()) + ");");

        // Create a PipelineConfiguration so that the builder knows how it's configured

        compiler.declare(PipelineConfiguration.class, "pipe" + n, compiler.getContextVariableName() +
                ".getController().makePipelineConfiguration();", true);
        // The pipeline is marked as XQuery, matching the Configuration.XQUERY host language passed
        // to changeOutputDestination.
        compiler.emit(pipe + ".setHostLanguage(Configuration.XQUERY);");
        compiler.emit("builder" + n + ".setPipelineConfiguration(" + pipe + ");");

        // Tell the XPathContext the new destination, which is the builder

        String schemaTypeVar;
        if (exp.getSchemaType()==null) {
            schemaTypeVar = "null";
        } else {
            // When a schema type is present, it is looked up at runtime from its fingerprint
            // through a declared name code. Otherwise null is passed.
            String ncVar = compiler.declareNameCode(exp.getSchemaType().getFingerprint());
            schemaTypeVar = "config.getSchemaType(" + ncVar + ")";
        }
       compiler.emit("c" + n + ".changeOutputDestination(null, builder" + n +
                                           ", false, Configuration.XQUERY, " + validation + ", " + schemaTypeVar + ");");

        // Now generate code to output the content of the document node to the builder

        compiler.declare(SequenceReceiver.class, "out" + n, "c" + n + ".getReceiver()", true);
        // Content compiled by compilePush goes to out<n> while it is on top of the stack. It is
        // popped only after close, which restores the caller's outputter.
        compiler.pushOutputterVariable("out" + n);
        // open and startDocument must come before the content, and endDocument and close after it,
        // or the builder holds no complete tree.
        compiler.emit("out" + n + ".open();");
        compiler.emit("out" + n + ".startDocument(0);");

        compiler.compilePush(exp.getContentExpression());
        compiler.emit("out" + n + ".endDocument();");
        compiler.emit("out" + n + ".close();");
        compiler.popOutputterVariable();

        // Now get hold of the document that was built

        compiler.declare(DocumentInfo.class, v, "(DocumentInfo)builder" + n + ".getCurrentRoot()", true);
        compiler.popContextVariable();
        return v;
    }
}
