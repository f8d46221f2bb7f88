/*
 * Generates Java source that computes string-length() as an Int64Value, held in a new variable
 * named len plus a unique number. With no argument it measures the context item's string value.
 * With one argument it measures the compiled argument, and it adds a null guard when the
 * argument's cardinality allows it to be empty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringLength;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

/**
 * Compile code to call the string-length() function
 */

public class StringLengthCompiler extends SingletonExpressionCompiler {

    public StringLengthCompiler() {
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        StringLength exp = (StringLength)expr;
        // The zero-argument form reads the context item through the variable name the compiler
        // supplies.
        if (exp.getArguments().length == 0) {
            String out = "len" + compiler.getUniqueNumber();
            compiler.declare(Int64Value.class, out,
                    "Int64Value.makeIntegerValue(StringValue.getStringLength(" +
                    compiler.getContextItemVariableName() +
                    ".getStringValueCS()))", true);
            return out;
        }


        String in = compiler.compileToItem(exp.getArguments()[0]);
        String out = "len" + compiler.getUniqueNumber();
        String expression = "Int64Value.makeIntegerValue(StringValue.getStringLength(" + in + ".getStringValueCS()))";
        // Without this guard, the emitted code would call getStringValueCS() on null when the
        // argument is empty.
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            // argument may be empty; then the fn returns zero
            expression = "( " + in + "==null ? IntegerValue.ZERO : " + expression + " )";
        } 
        compiler.declare(Int64Value.class, out, expression, true);
        return out;
    }

}
