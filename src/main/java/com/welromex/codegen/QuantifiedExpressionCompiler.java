/*
 * Compiles "some" and "every" expressions into a loop over the sequence in the generated code. The
 * loop sets the result at the first item that decides it and then breaks out.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.Token;

/**
 * A Compiler for quantified (some/every) expressions
 */
public class QuantifiedExpressionCompiler extends ToBooleanCompiler  {

    /**
     * Convert the expression to Java code that returns an effective boolean value
     * */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        QuantifiedExpression exp = (QuantifiedExpression)expr;
        int n = compiler.getUniqueNumber();
        String resultVar = result.getVariableName();
        // "some": start false, set true on the first satisfying item
        String jexp = ((exp.getOperator() == Token.SOME) ? "false" : "true");
        // A declaration is emitted once here and then replaced by an assignment, so the loop body
        // assigns the result instead of redeclaring it. Other kinds of ReturnAction are used
        // unchanged, with no initial value.
        if (result instanceof JavaDeclaration) {
            compiler.declare(boolean.class, resultVar, jexp, false);
            result = new JavaAssignment(boolean.class, resultVar);
        } else if (result instanceof JavaAssignment) {
            compiler.assign(resultVar, jexp);
        }
        final ReturnAction outcome = result;
        LoopAction loopAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                // Binds the range variable's slot to the loop item, so references in the satisfies
                // clause read the current item.
                compiler.setXPathVariableName(exp.getLocalSlotNumber(), itemVar);
                String satisfiesVar = compiler.compileToEffectiveBooleanValue(exp.getAction(),
                        new JavaDeclaration(boolean.class, "satis"+n));
                // For "every" the condition is negated, so the first item that fails the clause
                // sets false and stops the loop.
                compiler.emit("if (" + (exp.getOperator() == Token.SOME ? "" : "!") + satisfiesVar + ") {");
                compiler.emit(outcome.output(compiler, (exp.getOperator() == Token.SOME ? "true" : "false")));
                compiler.emit("break;");
                compiler.emit("}");
            }
        };
        compiler.compileAsLoop(exp.getSequence(), loopAction);
        return outcome.getVariableName();
    }
}
