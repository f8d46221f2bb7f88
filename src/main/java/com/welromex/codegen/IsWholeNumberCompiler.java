/*
 * Compiles is-whole-number() by evaluating its argument to a single item, casting it to
 * NumericValue and calling isWholeNumber.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IsWholeNumber;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for the is-whole-number() function
 */

public class IsWholeNumberCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        IsWholeNumber exp = (IsWholeNumber)expr;
        String itemVar = compiler.compileToItem(exp.getArguments()[0]);
        String guard = "";
        // When the argument may be empty the item can be null; the guard then makes the result
        // false instead of dereferencing null.
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            guard = itemVar + " != null && ";
        }
        String castVar = compiler.cast(itemVar, NumericValue.class);
        String jexp = '(' + guard + castVar + ".isWholeNumber())";
        compiler.emit(result.output(compiler, jexp));
        return result.getVariableName();
    }

}
