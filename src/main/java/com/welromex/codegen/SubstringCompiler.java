/*
 * Generates Java source for substring() with two or three arguments and returns the name of a new
 * StringValue variable. The string argument is cast to StringValue, and is replaced by the empty
 * string when it may be empty and is null. The start, and in the three-argument form the length,
 * are cast to NumericValue and passed to Substring.substring.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile calls on the substring() function
 */

public class SubstringCompiler extends SingletonExpressionCompiler {



    public SubstringCompiler() {
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        Substring exp = (Substring)expr;
        String in0Var = compiler.compileToItem(exp.getArguments()[0]);
        // Both leading arguments are compiled before any result variable is named, so their
        // emitted code comes first.
        String in1Var = compiler.compileToItem(exp.getArguments()[1]);

        String in0Cast = compiler.cast(in0Var, StringValue.class);
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            // argument may be empty; treat as zero length string
            in0Cast = "(" + in0Var + "==null ? StringValue.EMPTY_STRING : " + in0Cast + ")";
        }
        String in1Cast = compiler.cast(in1Var, NumericValue.class);
        String outVar;
        if (exp.getNumberOfArguments() == 2) {
            outVar = "substring" + compiler.getUniqueNumber();
            compiler.emit("StringValue " + outVar + " = new StringValue(Substring.substring(" +
                in0Cast + ", " +
                in1Cast + "));");

        } else {
            // The length is compiled before outVar takes its unique number, so its emitted code
            // precedes the declaration.
            String in2Var = compiler.compileToItem(exp.getArguments()[2]);
            outVar = "substring" + compiler.getUniqueNumber();
            String in2Cast = compiler.cast(in2Var, NumericValue.class);
            // Only this three-argument call also passes the context variable to
            // Substring.substring.
            compiler.declare(StringValue.class, outVar,
                "new StringValue(Substring.substring(" +
                in0Cast + ", " +
                in1Cast + ", " +
                in2Cast + ", " +
                compiler.getContextVariableName() + "))",true);
        }

        return outVar;
    }

}
