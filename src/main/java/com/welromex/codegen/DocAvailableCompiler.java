package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.DocAvailable;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the doc-available() function
 */


public class DocAvailableCompiler extends ToBooleanCompiler {

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a boolean, using a pull model.
    * @param compiler the compile-time context
    * @param expression the expression to be compiled
    * @param result an object the encapsulates the action to be taken with the value returned
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction result)  {
        DocAvailable exp = (DocAvailable)expression;
        int n = compiler.getUniqueNumber();
        String v = "doc" + n;
        Expression hrefExp = exp.getArguments()[0];
        // A string literal href is inlined as a Java string constant. Any other argument is
        // evaluated at runtime and converted with getStringValue.
        Value hrefVal = (hrefExp instanceof Literal ? ((Literal)hrefExp).getValue() : null);
        String hrefVar;
        if (hrefVal instanceof StringValue) {
            hrefVar = CompilerService.javaEscape(((StringValue)hrefVal).getStringValue());
        } else {
            hrefVar = compiler.compileToItem(hrefExp) + ".getStringValue()";
        }
        // The result starts as false and becomes true only if a document is built, so "available"
        // means the document could actually be loaded.
        String b = "available" + n;
        compiler.declare(boolean.class, b, "false", false);
        compiler.emit("try {");
        compiler.declare(NodeInfo.class, v,
                "Document.makeDoc(" + hrefVar + ", " +
                CompilerService.javaEscape(exp.getStaticBaseURI()) + ", " + compiler.getContextVariableName()
                + ", null)", true);
        compiler.assign(b, v + " != null");
        // Any exception from makeDoc, whatever its cause, counts as the document being
        // unavailable.
        compiler.emit("} catch (Exception e) {");
        compiler.emit("}");
        compiler.emit(result.output(compiler, b));
        return result.getVariableName();
    }
}
