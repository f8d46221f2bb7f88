/*
 * Generates code for the URI-escaping functions. The single argument is compiled to a
 * CharSequence, and the function's opcode selects which runtime escaping helper is applied to it.
 * When the argument may be an empty sequence, the call is wrapped in a null test that yields an
 * empty string instead.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.value.Cardinality;

/**
 * EscapeURICompiler is able to generate bytecode to handle a call to the fn:escape-uri() function
 * (and its variants) which in the interpreter is implemented using the class EscapeURI
 */
public class EscapeURICompiler extends SingletonExpressionCompiler {

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        EscapeURI exp = (EscapeURI)expr;
        Expression[] operands = exp.getArguments();
        final int operation = exp.getDetails().opcode;
        int n = compiler.getUniqueNumber();

        String resultVar = "esc" + n;
        boolean conditional = false;

        String argVar = compiler.compileToCharSequence(operands[0]);
        // An empty argument yields "" rather than a null result, so an argument typed as
        // zero-or-one needs the null branch; a cardinality of exactly one skips it.
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            // The variable is declared without a value because the branch emitted after this point
            // assigns it.
            compiler.declare(CharSequence.class, resultVar, null, false);
            compiler.emit("if (" + argVar + " == null) {");
            compiler.emit(resultVar + " = \"\";");
            compiler.emit("} else {");
        }

        String valueExpression = null;
        switch (operation) {
            case EscapeURI.ENCODE_FOR_URI:
                // The second argument lists the extra characters that encode-for-uri leaves
                // unescaped.
                valueExpression = "EscapeURI.escape(" + argVar + ", \"-_.~\")";
                break;
            case EscapeURI.IRI_TO_URI:
                valueExpression = "EscapeURI.iriToUri(" + argVar + ")";
                break;
            case EscapeURI.HTML_URI:
                valueExpression = "HTMLURIEscaper.escapeURL(" + argVar + ", false)";
                break;
        }

        // In the conditional form, the assignment fills the else branch opened above, and the
        // brace closes it.
        if (conditional) {
            compiler.assign(resultVar, valueExpression);
            compiler.emit("}");
        } else {
            compiler.declare(CharSequence.class, resultVar, valueExpression, true);
        }
        return resultVar;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        // Builds the string first, then wraps it as a StringValue to produce an item.
        String csVar = compileToCharSequence(compiler, expr);
        return "new StringValue(" + csVar + ")";
    }

}
