/*
 * Generates Java source for string(X). The argument is compiled to an item, and a fresh variable
 * named "m" plus a unique number is declared holding its string value. compileToItem produces a
 * StringValue and compileToCharSequence produces a plain CharSequence, and both map an empty
 * argument to an empty string.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * ExpressionCompiler for the expression string(X)
 */

public class StringFnCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression expr) {
        StringFn exp = (StringFn)expr;
        String invar = compiler.compileToItem(exp.getArguments()[0]);
        String outvar = "m" + compiler.getUniqueNumber();
        String jexp = "StringValue.makeStringValue(" + invar + ".getStringValueCS())";
        // A null check is emitted only when the argument's cardinality allows zero, and in that
        // case null maps to StringValue.EMPTY_STRING.
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            jexp = "(" + invar + "==null ? StringValue.EMPTY_STRING : " + jexp + ")";
        }
        // The name returned by declare is the one passed back, since it may differ from the
        // proposed name.
        outvar = compiler.declare(StringValue.class, outvar, jexp, true);
        return outvar;
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        StringFn exp = (StringFn)expr;
        String invar = compiler.compileToItem(exp.getArguments()[0]);
        String outvar = "m" + compiler.getUniqueNumber();
        String jexp = invar + ".getStringValueCS()";
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            // In the CharSequence form, a null argument maps to the Java literal "" rather than to
            // a StringValue.
            jexp = "(" + invar + "==null ? \"\" : " + jexp + ")";
        }
        outvar = compiler.declare(CharSequence.class, outvar, jexp, true);
        return outvar;
    }
}
