/*
 * Compiles a test of whether the context position equals the context size into a boolean written
 * through the ReturnAction.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IsLastExpression;

public class IsLastExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        IsLastExpression exp = (IsLastExpression)expr;
        String jexp = compiler.getContextPositionVariableName() + ".equals("
                    + compiler.getContextSizeVariableName() + ")";
        // A true condition tests for the last item; false emits the negation.
        if (exp.getCondition()) {
            compiler.emit(result.output(compiler, jexp));
        } else {
            compiler.emit(result.output(compiler, "!" + jexp));
        }
        return result.getVariableName();
    }

}
