package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Nilled;
import net.sf.saxon.om.NodeInfo;

/**
 * This class compiles calls to the nilled() function
 */

public class NilledCompiler extends ToBooleanCompiler {

    public NilledCompiler() {}

    /**
     * Compile code to evaluate the expression as a boolean, giving the effective boolean value (EBV)
     *
     * @param compiler   provides access to utility methods
     * @param expression the expression to be compiled
     * @param result     identifies the logic which to use to generate the result
     * @return a Java variable name which holds the value of the expression (normally an instance of BooleanValue)
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction result) {
        Nilled exp = (Nilled)expression;
        String nodeVar = compiler.compileToItem(exp.getArguments()[0]);
        // The ReturnAction decides how the boolean call is turned into the emitted statement and
        // the result variable.
        String calc = "Nilled.isNilled(" + compiler.cast(nodeVar, NodeInfo.class) + ")";
        compiler.emit(result.output(compiler, calc));
        return result.getVariableName();
    }

    /**
      * Compile code to evaluate the expression as an item, and create the result variable to hold
      * the resulting item or sequence.
      *
      * @param compiler   provides access to utility methods
      * @param expression the expression to be compiled
      * @return the Java variable name that holds the compiled value of the expression
      */

     public String compileToItem(CompilerService compiler, Expression expression) {
         Nilled exp = (Nilled)expression;
         String nodeVar = compiler.compileToItem(exp.getArguments()[0]);
         // No variable is declared. The call text itself is returned, so the call runs wherever
         // the caller inserts that text, and it runs again each time the text is inserted.
         return "Nilled.getNilledProperty(" + compiler.cast(nodeVar, NodeInfo.class) + ")";
     }
}
