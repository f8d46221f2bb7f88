package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DeepEqual;

/**
 * Compiler for the deep-equal() function
 */


public class DeepEqualCompiler extends ToBooleanCompiler {

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a boolean, using a pull model.
    * @param compiler the compile-time context
    * @param expression the expression to be compiled
    * @param result an object the encapsulates the action to be taken with the value returned
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction result)  {
        DeepEqual exp = (DeepEqual)expression;
        Expression[] args = exp.getArguments();
        // Both arguments are compiled as iterators, so whole sequences are compared at runtime,
        // not just their first items.
        String op0Var = compiler.compileToIterator(args[0]);
        String op1Var = compiler.compileToIterator(args[1]);

        // The emitted call refers to a variable named config, which must be in scope in the
        // generated method.
        compiler.emit(result.output(
                    compiler,
                    "DeepEqual.deepEquals(" + op0Var + ", " + op1Var + ", " +
                    "new GenericAtomicComparer(null, " + compiler.getContextVariableName() + "), " +
                    "config, 0)"));
        return result.getVariableName();
    }
}
