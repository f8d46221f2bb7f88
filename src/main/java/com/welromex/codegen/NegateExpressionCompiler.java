package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NegateExpression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for unary minus
 */

public class NegateExpressionCompiler extends SingletonExpressionCompiler {
    public NegateExpressionCompiler() {}

    /**
     * Compile code to evaluate the expression as an item, and create the result variable to hold
     * the resulting item or sequence.
     *
     * @param compiler   provides access to utility methods
     * @param expression the expression to be compiled
     * @return the Java variable name that holds the compiled value of the expression
     */
    
    public String compileToItem(CompilerService compiler, Expression expression) {
        NegateExpression ne = (NegateExpression)expression;
        Expression arg = ne.getBaseExpression();
        String invar = compiler.compileToItem(arg);
        // The result is named minus plus a unique number, for example minus3.
        String outvar = "minus" + compiler.getUniqueNumber();
        String jexp;
        // A null test is emitted only when the operand's cardinality allows it to be empty. An
        // empty operand then gives the empty sequence.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            jexp = "(" + invar + " == null ? null : " + compiler.cast(invar, NumericValue.class) + ".negate())";
        } else {
            jexp = compiler.cast(invar, NumericValue.class) + ".negate()";
        }
        compiler.declare(NumericValue.class, outvar, jexp, true);
        return outvar;
    }
}
