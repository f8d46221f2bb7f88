package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointEqual;

public class CodepointEqualCompiler extends ToBooleanCompiler {


    public String compileToItem(CompilerService compiler, Expression exp) {
        return super.compileToItem(compiler, exp);
    }

    /**
     * Generate Java code to test whether the result of this expression is true or false
     *
     * @param compiler The Java compiler providing the context for compilation
     * @param expr The expression being compiled
     * @param result the generator of the code to take appropriate action on the result
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        CodepointEqual exp = (CodepointEqual)expr;
        Expression[] operands = exp.getArguments();
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        // Allocate variable to hold the output
        ReturnAction resultAction = result;
        // A declaration cannot be emitted inside the if/else below without going out of scope, so
        // the boolean is declared first and both branches assign to it.
        if (result instanceof JavaDeclaration) {
            compiler.declare(Boolean.TYPE, result.getVariableName(), null, false);
            resultAction = new JavaAssignment(Boolean.TYPE, result.getVariableName());
        }

        // If either operand is null, the result is false rather than a comparison of string
        // values.
        compiler.emit("if (" + op0var + " == null || " + op1var + " == null) {");
        compiler.emit(resultAction.output(compiler, "false"));
        compiler.emit("} else {");
        compiler.emit(resultAction.output(compiler,
                op0var + ".getStringValue().equals(" + op1var + ".getStringValue())"));
        compiler.emit("}");

        // This returns the caller's variable name, which matches the declared variable when a
        // declaration was requested.
        return result.getVariableName();
    }


}
