package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the doc() function
 */


public class DocCompiler extends SingletonExpressionCompiler {

    /**
     * Create the Document object using the makeDoc method in the Document class
     * @param compiler The CompilerService object
     * @param expression The expression being compiled
     * @return the name of the variable containing the resulting document node
     */


    public String compileToItem(CompilerService compiler, Expression expression) {
        Doc exp = (Doc)expression;
        int n = compiler.getUniqueNumber();
        String v = "doc" + n;
        Expression hrefExp = exp.getArguments()[0];
        Value hrefVal = (hrefExp instanceof Literal ? ((Literal)hrefExp).getValue() : null);
        String hrefVar;
        String arg0var = null;
        // When the argument's static cardinality allows an empty sequence, the generated code must
        // yield null instead of calling makeDoc.
        boolean mayBeEmpty = Cardinality.allowsZero(hrefExp.getCardinality());
        if (hrefVal instanceof StringValue) {
            hrefVar = CompilerService.javaEscape(((StringValue)hrefVal).getStringValue());
        } else {
            // The item is kept in arg0var so that the empty-sequence guard below can test it for
            // null.
            arg0var = compiler.compileToItem(hrefExp);
            hrefVar = arg0var + ".getStringValue()";
        }
        String jexp = "Document.makeDoc(" + hrefVar + ", " +
                CompilerService.javaEscape(exp.getStaticBaseURI()) + ", " + compiler.getContextVariableName()
                + ", null)";
        if (mayBeEmpty) {
            // The result has the form (arg0var == null ? null : Document.makeDoc(...)), so an
            // empty argument gives an empty result rather than an error.
            jexp = "(" + arg0var + " == null ? null : " + jexp + ")";
        }
        // output the code for the assignment; the value is a NodeInfo
        compiler.declare(NodeInfo.class, v, jexp, true);
        return v;
    }

}
